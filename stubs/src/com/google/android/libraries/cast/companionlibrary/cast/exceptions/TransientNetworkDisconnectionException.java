// Stand-in for the Cast Companion Library's TransientNetworkDisconnectionException (the library
// is not served). The stand-in VideoCastManager declares it where the library does; its pretend
// device never loses the network, so nothing throws it.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

import java.io.IOException;

public class TransientNetworkDisconnectionException extends IOException {

    public TransientNetworkDisconnectionException() {
        super("The connection to the Cast device is temporarily lost");
    }
}
