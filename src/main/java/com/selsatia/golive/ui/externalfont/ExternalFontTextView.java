/*
 * A TextView that can take a font named in XML. Each of the three constructors runs initFont after
 * super. Only views inflated with the ExternFontView attribute, outside the editor preview, get a
 * typeface from FontsManager; the context-only constructor has no attributes and so keeps the
 * default.
 */
package com.selsatia.golive.ui.externalfont;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.selsatia.golive.R;
import com.selsatia.golive.utils.FontsManager;

public class ExternalFontTextView extends AppCompatTextView {

    public ExternalFontTextView(Context context) {
        super(context);
        initFont(context, null);
    }

    public ExternalFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFont(context, attrs);

    }
    public ExternalFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFont(context, attrs);
    }

    private void initFont(Context context, AttributeSet attrs) {
        // Without attributes, or in the editor preview, the view keeps the theme's typeface.
        if (attrs != null && !isInEditMode()) {

            final TypedArray a = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.ExternFontView,
                    0, 0);

            // Reads index 0 of ExternFontView. A null name means no setTypeface call. Recycling
            // must come last, because the TypedArray is invalid once returned.
            String fontName = a.getString(0);
            if (fontName != null) {
                Typeface myTypeface = FontsManager.getInstance(context).get().getFont(fontName);
                setTypeface(myTypeface);
            }
            a.recycle();
        }
    }

}
