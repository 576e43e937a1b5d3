package com.zentarix.client.networking;

import java.util.List;

/**
 * Runs a batch of requests and reports every one of them to a single handler.
 */
public final class RequestExecAgent {

    private RequestExecAgent() {
    }

    /**
     * Executes the requests one after another in a new thread, so the handler gets exactly one
     * call per request, in list order, and never two calls at once.
     * @param requests requests to execute
     * @param handler receives onRequestSucceded() or onRequestFailed() for each request
     */
    public static void perform(final List<NetworkRequest> requests, final NetworkRequest.RequestResultHandler handler) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                for (final NetworkRequest req : requests)
                    req.execSync(handler);
            }
        });
        t.start();
    }
}
