// Stand-in for the platform's concurrency support (com.norbero.support.concurrent), which cannot be had here.
package com.norbero.support.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadFactoryBuilder {
	private ThreadFactoryBuilder() {
	}

	/** Threads named NAME-1, NAME-2, ..., as daemons so that they never hold the JVM open. */
	public static ThreadFactory createThreadFactory(final String name) {
		final AtomicInteger count = new AtomicInteger();
		return new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable runnable) {
				final Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		};
	}
}
