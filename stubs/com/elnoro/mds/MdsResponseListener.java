package com.elnoro.mds;

/**
 * Stand-in for the sensor maker's MDS library (see Mds): the answer to a get or put, JSON data on
 * success. Callbacks arrive on the stand-in's own thread.
 */
public interface MdsResponseListener {

    void onSuccess(String data, MdsHeader header);

    void onError(MdsException e);
}
