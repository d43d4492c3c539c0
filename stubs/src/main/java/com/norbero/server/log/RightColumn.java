// Stand-in for the platform's status-log API (com.norbero.server.log), which cannot be had here.
package com.norbero.server.log;

public class RightColumn extends LogColumn {
	public RightColumn(final String title) {
		super(title);
		align("right");
	}
}
