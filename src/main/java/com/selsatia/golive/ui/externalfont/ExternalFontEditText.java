/*
 * An EditText that applies a font named in XML in the same way as the other views here. It also
 * reports keyboard-dismiss moments to an optional listener: onKeyPreIme fires on release of Back
 * or Enter before the input method handles the key. onKeyUp fires on Enter, but only for the view
 * whose id is login_userpass. The listener is set with setOnKeyboardListener; while it is null,
 * nothing is reported. Both overrides still pass the event to super, so the normal key handling
 * continues.
 */
package com.selsatia.golive.ui.externalfont;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.selsatia.golive.R;
import com.selsatia.golive.utils.FontsManager;

public class ExternalFontEditText extends AppCompatEditText {
    KeyboardListener listener;

    public ExternalFontEditText(Context context) {
        super(context);
        initFont(context, null);
    }

    public ExternalFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFont(context, attrs);
    }

    public ExternalFontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFont(context, attrs);
    }

    private void initFont(Context context, AttributeSet attrs) {
        // No font work happens without XML attributes or in the editor preview.
        if (attrs != null && !isInEditMode()) {

            final TypedArray a = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.ExternFontView,
                    0, 0);

            // Index 0 is the ExternFontView font name. Null means the default typeface is kept,
            // and recycle follows the last read.
            String fontName = a.getString(0);
            if (fontName != null) {
                Typeface myTypeface = FontsManager.getInstance(context).get().getFont(fontName);
                setTypeface(myTypeface);
            }
            a.recycle();
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
        // Only ACTION_UP counts, so one press of Back or Enter notifies once rather than on both
        // down and up. The key is taken from the event itself, not from the keyCode parameter.
        if (
            (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) ||
            (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) ) {
                if (listener != null) {
                    listener.onKeyboardHide();
                }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Tied to the login_userpass id, so any other field using this class gets no notification
        // from this path.
        if (getId() == R.id.login_userpass && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) {
                if (listener != null) {
                    listener.onKeyboardHide();
                }
        }
        return super.onKeyUp(keyCode, event);
    }

    public void setOnKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }

    /**
     * Callback for the key events above. It is called on the UI thread that delivers the key
     * events.
     */
    public interface KeyboardListener{
        void onKeyboardHide();
    }
}
