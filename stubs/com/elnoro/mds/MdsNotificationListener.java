package com.elnoro.mds;

/**
 * Stand-in for the sensor maker's MDS library (see Mds): the packets of a subscription, one JSON
 * text each. Callbacks arrive on the stand-in's own thread.
 */
public interface MdsNotificationListener {

    void onNotification(String data);

    void onError(MdsException e);
}
