/*
 * A RadioButton that can take a font named in XML. Each constructor calls super and then initFont.
 * A button built from code has null attributes and keeps the default typeface; an XML-inflated one
 * with the ExternFontView attribute gets its font from FontsManager.
 */
package com.selsatia.golive.ui.externalfont;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.selsatia.golive.R;
import com.selsatia.golive.utils.FontsManager;

public class ExternalFontRadioButton extends AppCompatRadioButton {

    public ExternalFontRadioButton(Context context) {
        super(context);
        initFont(context, null);
    }

    public ExternalFontRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFont(context, attrs);
    }

    public ExternalFontRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFont(context, attrs);
    }

    private void initFont(Context context, AttributeSet attrs) {
        // The guard skips the lookup when no attributes were given and in the layout editor
        // preview.
        if (attrs != null && !isInEditMode()) {

            TypedArray a = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.ExternFontView,
                    0, 0);

            // The font name sits at index 0 of the styleable. A missing name gives null and leaves
            // the typeface as it was. The TypedArray is recycled after the read, and reading it
            // after that is not allowed.
            String fontName = a.getString(0);
            if (fontName != null) {
                Typeface typeface = FontsManager.getInstance(context).get().getFont(fontName);
                setTypeface(typeface);
            }
            a.recycle();
        }
    }
}
