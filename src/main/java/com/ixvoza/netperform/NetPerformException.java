package com.ixvoza.netperform;

/**
 * Thrown by the SDK for a configuration or state it can't run with.
 */
public class NetPerformException extends RuntimeException {
    public NetPerformException(String message) {
        super(message);
    }
}
