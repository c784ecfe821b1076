/*
 * TextView that sets its typeface from the bundled asset fonts/medium.ttf in each of its three
 * constructors, so any layout using it shows that font.
 */
package ir.ixrirex.customers.utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {

    public MyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // isInEditMode is true inside the layout editor, so the preview keeps the default font and
        // no asset is read there.
        if (!isInEditMode()) {
            init();
        }
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public MyTextView(Context context) {
        super(context);
        if (!isInEditMode()) {
            init();
        }
    }

    private void init() {
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/medium.ttf"));
    }
}
