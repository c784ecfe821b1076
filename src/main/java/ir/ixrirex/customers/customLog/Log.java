/*
 * Writes error-level messages to the Android log under a fixed tag, only while isEnable is true,
 * which it is not by default.
 */
package ir.ixrirex.customers.customLog;

public class Log {
    static boolean isEnable = false ;

    public static void e(String msg){
        if(isEnable)
            android.util.Log.e("b8", msg);
    }
}
