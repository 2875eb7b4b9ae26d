/*
 * Returns 1, 2, 3 and so on from an atomic counter, so callers on different threads each get a
 * distinct value, and numbering restarts at 1 in each new process.
 */
package com.selvario.kou.samo_zaein;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ within the process, for PendingIntents that must not
 * replace one another.
 */
public final class IdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}
