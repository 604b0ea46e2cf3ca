/*
 * A TextView whose text can be set from any thread: SetText stores the string and posts an
 * invalidate, and the next draw copies it into the view on the UI thread.
 */
package com.brimelio.vendetta;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

// this class allows you to edit the TextView text and update it on the screen
public class CustomTextView extends TextView {
    private String text;
    private static final String TAG = "CustomTextView";

    public CustomTextView(Context context) {
        super(context);
        text = "";
    }

    public CustomTextView(Context context, AttributeSet attr) {
        super(context, attr);
        text = "";
    }

    public CustomTextView(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
        text = "";
    }

    public synchronized void SetText(String txt)
    {
        text = txt;
        postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
       // Both methods lock the view, so a SetText from another thread cannot interleave with
       // copying the stored string during a draw.
       setText(text);
       super.onDraw(canvas);
    }
}
