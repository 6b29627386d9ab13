package com.ixvoza.netperform.data;

/**
 * A running request of the SDK that the caller may cancel.
 */
public interface DataRequest {
    boolean cancelRequest();
}
