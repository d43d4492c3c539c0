// Stand-in for the platform's status-log API (com.norbero.server.log), which cannot be had here.
package com.norbero.server.log;

public class LeftColumn extends LogColumn {
	public LeftColumn(final String title) {
		super(title);
		align("left");
	}
}
