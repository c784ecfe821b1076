/*
 * Serializable basket line holding an item's name, size, price, count and discount percent.
 */
package ir.ixrirex.customers.structs;

import java.io.Serializable;

public class BasketItemStruct implements Serializable {
    public int id;
    public String name;
    public String size;
    public int price;
    public int count;
    public int discountPercent;
}
