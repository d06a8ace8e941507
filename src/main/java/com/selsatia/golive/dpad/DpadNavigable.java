package com.selsatia.golive.dpad;

import android.view.KeyEvent;

/**
 * D-pad key handling of one screen on a TV dongle. The host activity passes its key events here
 * first; a method returns true when it consumed the key, and false leaves the key to the default
 * handling (focus search, the focused view, Back).
 */
public interface DpadNavigable {

    boolean processOnKeyDownEvent(int keyCode, KeyEvent event);

    boolean processOnKeyUpEvent(int keyCode, KeyEvent event);
}
