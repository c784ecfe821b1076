/*
 * Menu item with a price and category id; size defaults to an empty string rather than null.
 */
package ir.ixrirex.customers.structs;

public class SubMenuStruct {
    public boolean isDetailOpen;
    public int id;
    public String name;
    public String size = "";
    public int price;
    public int category_id;
    public String selectedSizeId;
}
