// Stand-in for the platform's progress meter (com.norbero.server.progress), which cannot be had here.
package com.norbero.server.progress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Tells a running iteration to stop, and logs the exceptions reported to it. */
public class ProgressMeter {
	private static final Logger LOG = LoggerFactory.getLogger(ProgressMeter.class);

	private volatile boolean aborted;

	public void abort() {
		this.aborted = true;
	}

	public boolean isAborted() {
		return this.aborted;
	}

	public void exception(final Exception ex) {
		LOG.error("Iteration failed", ex);
	}
}
