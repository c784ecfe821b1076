/*
 * Static helper returning the display metrics, such as pixel size and density, from the given
 * context's resources.
 */
package ir.ixrirex.customers.utilities;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenInfo {

    //-----------------------------------Public Methods---------------------------------------------
    public static DisplayMetrics screen(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
