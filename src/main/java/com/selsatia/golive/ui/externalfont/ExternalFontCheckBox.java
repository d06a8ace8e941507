/*
 * A CheckBox that can take a font named in XML. Each constructor calls super and then initFont.
 * Built from code without attributes, it keeps the theme's typeface; inflated with the
 * ExternFontView attribute, it gets the named font from FontsManager.
 */
package com.selsatia.golive.ui.externalfont;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.selsatia.golive.R;
import com.selsatia.golive.utils.FontsManager;

public class ExternalFontCheckBox extends AppCompatCheckBox {

    public ExternalFontCheckBox(Context context) {
        super(context);
        initFont(context, null);
    }

    public ExternalFontCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFont(context, attrs);
    }

    public ExternalFontCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFont(context, attrs);
    }

    private void initFont(Context context, AttributeSet attrs) {
        // Attributes are null on the context-only path, and the font lookup is not run in the
        // layout editor preview.
        if (attrs != null && !isInEditMode()) {

            final TypedArray a = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.ExternFontView,
                    0, 0);

            // The font name is read from index 0 of the styleable. A null name leaves the typeface
            // unchanged. The array is recycled only after this read, since it must not be touched
            // afterwards.
            String fontName = a.getString(0);
            if (fontName != null) {
                Typeface myTypeface = FontsManager.getInstance(context).get().getFont(fontName);
                setTypeface(myTypeface);
            }
            a.recycle();
        }
    }



}
