// Stand-in for the platform's status-log API (com.norbero.server.log), which cannot be had here.
package com.norbero.server.log;

/** A right column the platform's page lets a reader sort by; the stand-in page shows it as given. */
public class SortableRightColumn extends RightColumn {
	public SortableRightColumn(final String title) {
		super(title);
	}
}
