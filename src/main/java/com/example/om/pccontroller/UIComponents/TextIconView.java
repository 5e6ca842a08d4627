/*
 * A TextView that always draws with the icon font from IconFont, so its text characters render as
 * icon glyphs. Each of the three standard view constructors, including those used when inflating
 * from layout XML, sets the typeface after the superclass setup.
 */
package com.example.om.pccontroller.UIComponents;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.example.om.pccontroller.IconFont;

public class TextIconView extends TextView{
    public TextIconView(Context context) {
        super(context);

        Typeface iconfont = IconFont.loadTypeface(context);

        this.setTypeface(iconfont);
    }

    public TextIconView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Typeface iconfont = IconFont.loadTypeface(context);

        this.setTypeface(iconfont);
    }

    public TextIconView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        Typeface iconfont = IconFont.loadTypeface(context);

        this.setTypeface(iconfont);
    }
}
