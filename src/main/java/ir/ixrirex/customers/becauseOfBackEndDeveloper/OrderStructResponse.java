/*
 * Wraps an order response: a list of OrderStruct in data, an integer status, and a message whose
 * info holds a list of strings; the outer class implements Serializable.
 */
package ir.ixrirex.customers.becauseOfBackEndDeveloper;

import ir.ixrirex.customers.structs.OrderStruct;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrderStructResponse implements Serializable {
    public List<OrderStruct> data ;
    public int status ;
    public ApiMessage message ;

    public class ApiMessage{
        public ArrayList<String> info;
    }
}
