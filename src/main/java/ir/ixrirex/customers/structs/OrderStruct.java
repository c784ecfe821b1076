/*
 * One past order with its code, total price and time as text, the cafe name and its basket items.
 */
package ir.ixrirex.customers.structs;

import java.util.ArrayList;

public class OrderStruct {

    public String order_code;
    public String total_price;
    public String cafe_name;
    public String order_time;

    public ArrayList<BasketItemStruct> items;



}
