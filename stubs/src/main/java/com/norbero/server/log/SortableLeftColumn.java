// Stand-in for the platform's status-log API (com.norbero.server.log), which cannot be had here.
package com.norbero.server.log;

/** A left column the platform's page lets a reader sort by; the stand-in page shows it as given. */
public class SortableLeftColumn extends LeftColumn {
	public SortableLeftColumn(final String title) {
		super(title);
	}
}
