/*
 * Two no-argument callbacks, onBegin and onEnd, that implementers supply for a start and a
 * matching end.
 */
package com.tm.monitoring;

public interface Lifecycle {

    void onBegin();

    void onEnd();

}
