/*
 * Callback invoked once per feature with its key; EntityReader calls it once for each row it
 * reads.
 */
package com.norbero.search.indexer;

public interface FeatureIterator {
	public void next(Object id, Object feature) throws Exception;
}
