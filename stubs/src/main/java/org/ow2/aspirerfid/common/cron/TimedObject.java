// Stand-in for the cron service API (org.ow2.aspirerfid.common.cron), which cannot be had here.
package org.ow2.aspirerfid.common.cron;

import java.io.Serializable;

public interface TimedObject {
	void doReact(Serializable payload);
}
