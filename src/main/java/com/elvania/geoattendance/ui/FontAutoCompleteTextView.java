/*
 * Auto-complete text field that applies a typeface loaded from an asset path named in XML, and
 * makes itself focusable in touch mode whenever it is touched. The one- and two-argument
 * constructors pass through to the three-argument one, using the platform edit-text style as the
 * default.
 */
package com.elvania.geoattendance.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;

public class FontAutoCompleteTextView extends AutoCompleteTextView {

    Typeface typeface=null;

    public FontAutoCompleteTextView(Context context) {
        this(context, null);
    }

    public FontAutoCompleteTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public FontAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // With the one-argument constructor attrs is null, no value is found, and the platform
        // default typeface stays in place.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.EditTextFont);
        String fontName = null;
        if(arr!=null){
            fontName =arr.getString(R.styleable.EditTextFont_fontAssetPath);
            arr.recycle();
        }

        // Reading the path, recycling the array and loading the font happen once per view; a
        // missing or blank path skips the asset lookup.
        if(!AppUtil.isBlank(fontName)) {
            typeface = Typeface.createFromAsset(context.getAssets(), fontName);
        }

        if (typeface != null) {
            setTypeface(typeface);
        }

        init();
    }

    void init() {
        // The listener returns false, so normal touch handling still runs. Focus in touch mode is
        // turned back on at each touch, even if other code turned it off.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setFocusableInTouchMode(true);
                return false;
            }
        });
    }

}
