/*
 * An ImageView subclass that only passes the standard view constructors through to ImageView.
 * Toolbars create it for each icon button.
 */
package jp.solvolin.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageButton extends ImageView {

    public CustomImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageButton(Context context) {
        super(context);
    }
}
