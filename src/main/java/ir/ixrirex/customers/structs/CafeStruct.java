/*
 * Serializable record of one cafe, with its coordinates held as text in lat and lng and its
 * arrival and service times as integers.
 */
package ir.ixrirex.customers.structs;

import java.io.Serializable;

public class CafeStruct implements Serializable {
    public int id;
    public String name;
    public String address;
    public String logo;
    public String wall;
    public String bio;
    public String lat;
    public String lng;
    public int arrivalTime;
    public int service_time;
}
