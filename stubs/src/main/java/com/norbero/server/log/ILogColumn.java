// Stand-in for the platform's status-log API (com.norbero.server.log), which cannot be had here.
package com.norbero.server.log;

public interface ILogColumn {
	String getTitle();
	String getAlign();
}
