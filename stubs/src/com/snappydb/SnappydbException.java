// Stand-in for SnappyDB's SnappydbException (the served SnappyDB needs native code that cannot
// load here).
package com.snappydb;

public class SnappydbException extends Exception {

    public SnappydbException(String message) {
        super(message);
    }

    public SnappydbException(String message, Throwable cause) {
        super(message, cause);
    }
}
