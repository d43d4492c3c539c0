/*
 * Callback that receives rows one at a time, each with its id, metadata and an isFirst flag.
 */
package com.norbero.search.indexer;

import com.norbero.server.data.IDataRow;
import com.norbero.server.data.IMetaData;

public interface DataDefinitionIterator {
	public void next(Object id, IDataRow feature, IMetaData metaData, boolean isFirst) throws Exception;
}
