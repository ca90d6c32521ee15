/*
 * One process-wide atomic counter, seeded from the clock, supplies each id.
 */
package com.mivorio.dev128364.app180894;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ for every PendingIntent of the process.
 */
public class IdGenerator {
    /**
     * The seed is the clock's low 16 bits shifted left by 8: 0x1234 gives 0x123400, so the first
     * id is 0x123401.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFF) << 8);

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
