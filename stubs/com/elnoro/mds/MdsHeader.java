package com.elnoro.mds;

/**
 * Stand-in for the sensor maker's MDS library (see Mds): the header of an answer, only its status.
 */
public class MdsHeader {

    private final int status;

    public MdsHeader(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "{\"Status\": " + status + "}";
    }
}
