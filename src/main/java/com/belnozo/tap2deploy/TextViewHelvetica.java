/*
 * A TextView drawn in the system sans-serif face, the platform's Helvetica-like font. The style
 * set in the layout (bold, italic) is kept.
 */
package com.belnozo.tap2deploy;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewHelvetica extends TextView {

    public TextViewHelvetica(Context context) {
        super(context);
        setFace();
    }

    public TextViewHelvetica(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFace();
    }

    public TextViewHelvetica(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFace();
    }

    private void setFace() {
        Typeface current = getTypeface();
        setTypeface(Typeface.create("sans-serif", current != null ? current.getStyle() : Typeface.NORMAL));
    }
}
