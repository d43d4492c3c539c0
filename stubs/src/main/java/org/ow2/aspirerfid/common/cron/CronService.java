// Stand-in for the cron service API (org.ow2.aspirerfid.common.cron), which cannot be had here.
package org.ow2.aspirerfid.common.cron;

import java.io.Serializable;

/** Calls a timed object back with its payload each time a cron schedule fires. */
public interface CronService {
	void add(TimedObject timedObject, Serializable payload, String schedule);
	void remove(TimedObject timedObject, Serializable payload);
}
