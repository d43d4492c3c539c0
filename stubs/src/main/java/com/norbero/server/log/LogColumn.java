// Stand-in for the platform's status-log API (com.norbero.server.log), which cannot be had here.
package com.norbero.server.log;

public class LogColumn implements ILogColumn {
	private final String title;
	private String align = "left";

	public LogColumn(final String title) {
		this.title = title;
	}

	/** Sets the cells' alignment (left, center or right) and gives this column back. */
	public LogColumn align(final String align) {
		this.align = align;
		return this;
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public String getAlign() {
		return this.align;
	}
}
