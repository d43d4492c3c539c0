// Stand-in for the platform's cron service: cron4j fires each timed object on its UNIX crontab pattern.
package com.norbero.stubs;

import it.sauronsoftware.cron4j.Scheduler;

import java.io.Serializable;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.HashMap;
import java.util.Map;

import org.ow2.aspirerfid.common.cron.CronService;
import org.ow2.aspirerfid.common.cron.TimedObject;

final class Cron implements CronService {
	private final Scheduler scheduler = new Scheduler();
	private final Map<Map.Entry<TimedObject, Serializable>, String> ids = new HashMap<Map.Entry<TimedObject, Serializable>, String>();

	Cron() {
		this.scheduler.setDaemon(true);
		this.scheduler.start();
	}

	/** The schedule is a crontab pattern such as "0 3 * * *"; a bad pattern throws IllegalArgumentException. */
	@Override
	public synchronized void add(final TimedObject timedObject, final Serializable payload, final String schedule) {
		final String id = this.scheduler.schedule(schedule, new Runnable() {
			@Override
			public void run() {
				timedObject.doReact(payload);
			}
		});
		final String old = this.ids.put(new SimpleImmutableEntry<TimedObject, Serializable>(timedObject, payload), id);
		if (old != null) {
			this.scheduler.deschedule(old);
		}
	}

	@Override
	public synchronized void remove(final TimedObject timedObject, final Serializable payload) {
		final String id = this.ids.remove(new SimpleImmutableEntry<TimedObject, Serializable>(timedObject, payload));
		if (id != null) {
			this.scheduler.deschedule(id);
		}
	}

	void stop() {
		this.scheduler.stop();
	}
}
