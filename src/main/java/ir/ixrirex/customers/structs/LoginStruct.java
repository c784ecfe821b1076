/*
 * Login result with a status string and the user's id, name and avatar.
 */
package ir.ixrirex.customers.structs;

public class LoginStruct {

    public String status;
    public int id;
    public String name;
    public String avatar;

}
