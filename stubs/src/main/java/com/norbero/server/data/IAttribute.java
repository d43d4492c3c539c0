// Stand-in for the platform's data API (com.norbero.server.data), which cannot be had here.
package com.norbero.server.data;

public interface IAttribute {
	String getId();
}
