/*
 * A TextView subclass that only passes the three standard view constructors through to TextView
 * and adds no behavior of its own.
 */
package jp.solvolin.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomButton extends android.widget.TextView {

	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomButton(Context context) {
		super(context);
	}

}
