// Stand-in for the platform's status-log API (com.norbero.server.log), which cannot be had here.
package com.norbero.server.log;

/** A table on the status page; registered as a service with property id = getId(). */
public interface ILogProvider {
	String getId();
	String getTitle();
	ILogEntry generate();
}
