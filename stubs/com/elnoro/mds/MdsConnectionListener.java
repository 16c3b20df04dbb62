package com.elnoro.mds;

/**
 * Stand-in for the sensor maker's MDS library (see Mds): what a connect reports. Every callback
 * arrives on the stand-in's own thread.
 */
public interface MdsConnectionListener {

    void onConnect(String mac);

    void onConnectionComplete(String mac, String serial);

    void onError(MdsException e);

    void onDisconnect(String mac);
}
