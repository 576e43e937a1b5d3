package com.zentarix.client.ui;

import android.os.Bundle;

import java.util.Observer;

/**
 * Screens implement this to receive request completions as Observer updates. Context is kept per
 * request ID until the result is handled and the context is removed.
 */
public interface IRequestsTracker extends Observer {
    /**
     * Internal screen-specific callback to handle request status
     * to be able to return result back to the screen description
     * -specific code
     */
    public interface InternalRequestFinishListener {
        void finishRequestHandling(Long reqId, boolean status, Bundle result);
    }

    /**
     * Keeps request-specific context information while request
     * is being pending to be able to use some context-specific information at the async handler
     *
     * @param reqId Request ID
     *
     * @param context Context-specific information attached to the request
     *
     * @param l Internal request finish handler
     */
    public void storeRequestContext(Long reqId, Bundle context, InternalRequestFinishListener l);

    /**
     * Removes request-specific context information from the list
     *
     * @param reqId Request ID
     *
     * @return Previously-saved context information
     */
    public Bundle removeContextInfo(Long reqId);
}
