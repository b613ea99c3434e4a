/*
 * Hands out increasing int request codes from one process-wide atomic counter seeded with the
 * current time in seconds, so concurrent callers never receive the same code.
 */
package com.mivevo.lagubataknabasatriooffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, distinct within a run. They start from the clock, so a new
 * run does not reuse the codes of PendingIntents an earlier run left behind.
 */
public final class RequestIds {

    private static final AtomicInteger last =
            new AtomicInteger((int)(System.currentTimeMillis() / 1000));

    private RequestIds() {
    }

    public static int nextId() {
        return last.incrementAndGet();
    }
}
