/*
 * Wraps a login response: a LoginStruct in data, an integer status, and a message whose info holds
 * a list of strings.
 */
package ir.ixrirex.customers.becauseOfBackEndDeveloper;

import ir.ixrirex.customers.structs.LoginStruct;

import java.util.ArrayList;

public class LoginStructResponse {
    public LoginStruct data;
    public int status ;
    public ApiMessage message ;

    public class ApiMessage{
        public ArrayList<String> info;
    }
}
