/*
 * The static block runs when the class is first used and makes the JVM's default handler complete
 * handedOn with each crash. install swaps in a fresh future, so a test waits only for crashes that
 * come after its own setUp. The handler reads the field at crash time, which is why the field is
 * volatile: a crash on another thread sees the future the latest install made.
 */
package com.cashfree.pg;

import java.util.concurrent.CompletableFuture;

/**
 * Android's default uncaught-exception handler, which a JVM does not have: the handler that the
 * library's crash capture hands each crash on to. Tests that start capturing install it first.
 */
public final class PreviousHandler {

    /**
     * A CompletableFuture keeps only the first crash completed into it; later crashes before the
     * next install are dropped.
     */
    public static volatile CompletableFuture<Throwable> handedOn = new CompletableFuture<>();

    static {
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> handedOn.complete(crash));
    }

    private PreviousHandler() {
    }

    /**
     * The first call also runs the static block, so the handler is in place by the time install
     * returns.
     */
    public static void install() {
        handedOn = new CompletableFuture<>();
    }
}
