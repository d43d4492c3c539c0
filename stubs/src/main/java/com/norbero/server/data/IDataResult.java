// Stand-in for the platform's data API (com.norbero.server.data), which cannot be had here.
package com.norbero.server.data;

import java.io.IOException;

/** The rows a generator produced, read once; close releases the source. */
public interface IDataResult {
	boolean hasNext() throws IOException;
	IDataRow next() throws IOException;
	IMetaData getMetaData();
	void close() throws IOException;
}
