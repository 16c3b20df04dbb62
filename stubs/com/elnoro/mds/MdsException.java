package com.elnoro.mds;

/**
 * Stand-in for the sensor maker's MDS library (see Mds): a failed request or subscription.
 */
public class MdsException extends Exception {

    public MdsException(String message) {
        super(message);
    }
}
