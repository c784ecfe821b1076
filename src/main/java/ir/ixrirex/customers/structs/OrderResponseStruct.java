/*
 * Response body of the setOrder call, with a numeric status, a data string and per-field message
 * lists that toString folds into one text.
 */
package ir.ixrirex.customers.structs;

import java.util.ArrayList;

public class OrderResponseStruct {

    public int status;

    public ApiMessage message;
    public String data;
    public class ApiMessage {
        public ArrayList<String> info;
        public ArrayList<String> items;
        public ArrayList<String> mobile;
        public ArrayList<String> password;

        @Override
        public String toString() {
            // There is no email list here, and only items and info are followed by a newline and a
            // space, while mobile and password add nothing. For example, items=["a"] and
            // mobile=["m"] give "a\n m", and all-null lists give "".
            String temp = "";
            if (info != null || items != null || mobile != null || password != null) {

                if (items != null) {
                    temp += items.get(0) + "\n ";
                }

                if (info != null) {
                    temp += info.get(0) + "\n ";
                }

                if (mobile != null) {
                    temp += mobile.get(0) + "";
                }

                if (password != null) {
                    temp += password.get(0) + "";
                }


            }

            return temp;
        }
    }
}
