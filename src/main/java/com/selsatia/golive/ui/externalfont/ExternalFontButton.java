/*
 * A Button that can take a font named in XML. Each constructor calls super first and then
 * initFont. The context-only constructor passes null attributes, so only a button inflated from
 * XML that sets the ExternFontView attribute gets a font from FontsManager.
 */
package com.selsatia.golive.ui.externalfont;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.selsatia.golive.R;
import com.selsatia.golive.utils.FontsManager;

public class ExternalFontButton extends AppCompatButton {

    public ExternalFontButton(Context context) {
        super(context);
        initFont(context, null);
    }

    public ExternalFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFont(context, attrs);
    }

    public ExternalFontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFont(context, attrs);
    }

    private void initFont(Context context, AttributeSet attrs) {
        // Skipped when there are no XML attributes and in the layout editor preview, where
        // isInEditMode is true, so no font lookup happens there.
        if (attrs != null && !isInEditMode()) {

            TypedArray a = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.ExternFontView,
                    0, 0);

            // Index 0 is the first attribute of the ExternFontView styleable. If it is absent the
            // result is null and the default typeface stays. The recycle call comes after the last
            // read, because the array can't be used once recycled.
            String fontName = a.getString(0);
            if (fontName != null) {
                Typeface myTypeface = FontsManager.getInstance(context).get().getFont(fontName);
                setTypeface(myTypeface);
            }
            a.recycle();
        }
    }

}
