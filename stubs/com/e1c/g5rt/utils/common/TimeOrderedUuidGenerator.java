/* Stub (stubs/) of the host platform's generator of UUIDs that grow with time. */
package com.e1c.g5rt.utils.common;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

public final class TimeOrderedUuidGenerator {

	private static final AtomicLong lastMicros = new AtomicLong();

	private TimeOrderedUuidGenerator() {
	}

	/**
	 * The high 64 bits count microseconds since the epoch and grow with every call, so a later
	 * UUID's text is larger from its first hex digits on; the low 64 bits are random.
	 */
	public static UUID generate() {
		long now = System.currentTimeMillis() * 1000;
		long micros = lastMicros.updateAndGet(last -> Math.max(last + 1, now));
		return new UUID(micros, ThreadLocalRandom.current().nextLong());
	}
}
