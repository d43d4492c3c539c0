// Stand-in for the platform's status-log API (com.norbero.server.log), which cannot be had here.
package com.norbero.server.log;

/** One rendering of a table: its columns, then rows from getNextValues() until it gives null. */
public interface ILogEntry {
	ILogColumn[] getColumns();
	Object[] getHeaderValues();
	Object[] getNextValues();
	Object[] getFooterValues();
}
