/*
 * A CheckedTextView that can take a font named in XML. All three constructors run initFont after
 * super, but the context-only one passes null attributes. So only an XML-inflated view with the
 * ExternFontView attribute gets a font from FontsManager; any other view keeps its default.
 */
package com.selsatia.golive.ui.externalfont;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.util.AttributeSet;

import com.selsatia.golive.R;
import com.selsatia.golive.utils.FontsManager;

public class ExternalFontCheckedTextView extends AppCompatCheckedTextView {

    public ExternalFontCheckedTextView(Context context) {
        super(context);
        initFont(context, null);
    }

    public ExternalFontCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFont(context, attrs);

    }
    public ExternalFontCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFont(context, attrs);
    }

    private void initFont(Context context, AttributeSet attrs) {
        // Nothing is read without XML attributes or in the editor preview, where isInEditMode
        // returns true.
        if (attrs != null && !isInEditMode()) {

            TypedArray a = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.ExternFontView,
                    0, 0);

            // Reads the first, and only indexed, attribute of ExternFontView. When it is missing,
            // getString returns null and setTypeface is not called. The recycle step returns the
            // TypedArray after its single use.
            String fontName = a.getString(0);
            if (fontName != null) {
                Typeface myTypeface = FontsManager.getInstance(context).get().getFont(fontName);
                setTypeface(myTypeface);
            }
            a.recycle();
        }
    }

}
