package com.elnoro.mds;

/**
 * Stand-in for the sensor maker's MDS library (see Mds): a running subscription.
 */
public interface MdsSubscription {

    /**
     * Ends the stream; no notification follows the one in progress.
     */
    void unsubscribe();
}
