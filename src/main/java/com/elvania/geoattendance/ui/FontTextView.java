/*
 * Text view that applies a typeface loaded from an asset path named in XML and can switch that
 * typeface to bold on request.
 */
package com.elvania.geoattendance.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;

public class FontTextView extends TextView {

    Typeface typeface = null;

    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        // A default style attribute of 0 means no theme style is applied, unlike the button and
        // edit-text variants.
        this(context, attrs, 0);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.FontText);
        String fontName = null;
        if(arr!=null){
            fontName =arr.getString(R.styleable.FontText_fontAssetPath);
            arr.recycle();
        }

        if(!AppUtil.isBlank(fontName)) {
            // The loaded typeface is kept in the field so makeBoldText can reuse it later.
            typeface = Typeface.createFromAsset(context.getAssets(), fontName);
        }
        if (typeface != null) {
            setTypeface(typeface);
        }
    }

    /**
     * Does nothing unless a custom asset font was loaded, so views using the default font never
     * turn bold through this method.
     */
    public void makeBoldText() {
        if (typeface != null) {
            setTypeface(typeface, Typeface.BOLD);
        }
    }

}
