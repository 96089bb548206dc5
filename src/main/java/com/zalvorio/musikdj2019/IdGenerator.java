package com.zalvorio.musikdj2019;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that tell PendingIntents apart: a new value on every call. */
public final class IdGenerator {
	private static final AtomicInteger NEXT = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		return NEXT.incrementAndGet();
	}
}
