/*
 * Button that applies a typeface loaded from an asset path given by its XML fontAssetPath
 * attribute, using the platform button style as the default.
 */
package com.elvania.geoattendance.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;

public class FontButton extends Button {
    Typeface typeface = null;

    public FontButton(Context context) {
        this(context, null);
    }

    public FontButton(Context context, AttributeSet attrs) {

        this(context, attrs, android.R.attr.buttonStyle);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // When attrs is null (one-argument constructor), no path is found and no asset is loaded.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ButtonTextFont);
        String fontName = null;
        if(arr!=null){
            fontName =arr.getString(R.styleable.ButtonTextFont_fontAssetPath);
            arr.recycle();
        }

        if(!AppUtil.isBlank(fontName)) {
            typeface = Typeface.createFromAsset(context.getAssets(), fontName);
        }
        // The check is on the attribute array, not on the typeface, so setTypeface can run with a
        // null typeface when no path was given.
        if (arr != null) {
            setTypeface(typeface);
        }
    }

}
