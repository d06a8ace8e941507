// Stand-in for the Cast Companion Library's NoConnectionException (the library is not served):
// thrown by VideoCastManager calls made while no Cast device is connected.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

import java.io.IOException;

public class NoConnectionException extends IOException {

    public NoConnectionException() {
        super("No connection to a Cast device");
    }
}
