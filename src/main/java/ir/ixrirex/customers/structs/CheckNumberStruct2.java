/*
 * Response body of the resetPass call, with the same status and per-field message lists as
 * CheckNumberStruct but no data object.
 */
package ir.ixrirex.customers.structs;

import java.util.ArrayList;

public class CheckNumberStruct2 {

    public int status;

    public ApiMessage message;



    public class ApiMessage {
        public ArrayList<String> info;
        public ArrayList<String> items;
        public ArrayList<String> mobile;
        public ArrayList<String> password;
        public ArrayList<String> email;

        @Override
        public String toString() {
            // Takes the first entry of each non-null list in the order items, info, mobile,
            // password, email. For items=["a"] and password=["b"] it returns "a b " with a
            // trailing space, and all-null lists give "".
            String temp = "";
            if (info != null || items != null || mobile != null || password != null || email != null) {

                if (items != null) {
                    temp += items.get(0) + " ";
                }

                if (info != null) {
                    temp += info.get(0) + " ";
                }

                if (mobile != null) {
                    temp += mobile.get(0) + " ";
                }

                if (password != null) {
                    temp += password.get(0) + " ";
                }

                if (email != null) {
                    temp += email.get(0);
                }

            }

            return temp;
        }
    }
}
