/*
 * Response body of the registerNew, checkTokenWithEmail and checkTokenNew calls in
 * RestApiInterface, holding a numeric status, per-field message lists and a data object carrying
 * an id.
 */
package ir.ixrirex.customers.structs;

import java.util.ArrayList;

public class CheckNumberStruct {

    public int status;

    public ApiMessage message;

    public Data data;



    public class Data {
        public int id;

    }

    public class ApiMessage {
        public ArrayList<String> info;
        public ArrayList<String> items;
        public ArrayList<String> mobile;
        public ArrayList<String> password;
        public ArrayList<String> email;

        @Override
        public String toString() {
            // Joins the first entry of each non-null list in the order items, info, mobile,
            // password, email, each followed by a space except email, so items=["a"] and
            // email=["b"] give "a b". When all lists are null the result is "". A list that is
            // present but empty makes get(0) throw IndexOutOfBoundsException.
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
