// Replacement for SnappyDB's exception (the served library needs native code that the JVM cannot load).
package com.snappydb;

public class SnappydbException extends Exception {
    public SnappydbException(Throwable cause) {
        super(cause);
    }
}
