/*
 * Hands out request codes from one process-wide counter, so no two PendingIntents built with it
 * share a code.
 */
package com.Mivorio.suara.mobilelegend;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: intents that differ only in extras match each other, so each
 * PendingIntent that must stay separate takes its own code.
 */
public final class RequestCodes {

    /**
     * Starts at 0, so the first code is 1; incrementAndGet keeps codes distinct across threads.
     */
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    /** A request code not handed out before in this process. */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
