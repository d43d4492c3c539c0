package com.norbero.search.indexer.internal.data;

import com.norbero.search.indexer.DataDefinitionIterator;
import com.norbero.search.indexer.Document;
import com.norbero.search.indexer.DocumentWriter;
import com.norbero.search.indexer.internal.DocumentFactory;
import com.norbero.server.data.IAttribute;
import com.norbero.server.data.IDataRow;
import com.norbero.server.data.IMetaData;

import java.util.HashMap;
import java.util.Map;

/**
 * Iterate over all defined data and create documents based on the definition
 * provided.
 * 
 */
public abstract class AbstractDatadefinitionIterator implements DataDefinitionIterator {
	
	/** The factory used to create documents */
	protected final DocumentFactory documentFactory;
	
	/** The writer used to update documents. */
	protected final DocumentWriter documentWriter;
	
	/**
	 * Subclasses share both. The factory builds one document per row id, and the writer receives
	 * each row's update.
	 */
	public AbstractDatadefinitionIterator(final DocumentFactory documentFactory, final DocumentWriter documentWriter) {
		this.documentFactory = documentFactory;
		this.documentWriter = documentWriter;
	}

	/**
	 * Update the important parts of the document based on the attribute/value pairs
	 * provided.
	 * 
	 * @param document The document to update
	 * @param bindings The available attribute/value pairs
	 * @param duplicate True if there are potential duplicate features
	 * @throws Exception on error
	 */
	protected abstract void process(final Document document, final Map<String, String> bindings, final boolean duplicate) throws Exception;
	
	
	/**
	 * @see com.norbero.search.indexer.DataDefinitionIterator#next(java.lang.Object, com.norbero.server.data.IDataRow, com.norbero.server.data.IMetaData, boolean)
	 */
	@Override
	public void next(final Object id, final IDataRow row, final IMetaData metadata, final boolean duplicate) throws Exception {
		// Bindings are built before the document so that process gets both for the same row. The
		// duplicate flag is passed through unchanged for the writer to act on.
		final Map<String,String> bindings = createBinding(row, metadata);
		final Document document = this.documentFactory.create(id);
		
		process(document, bindings, duplicate);
	}

	/**
	 * Create a map of attribute/value pairs based on the row and metadata information provided.
	 * 
	 * @param row The row of data
	 * @param metadata The metadata for the row
	 * @return A map of attribute/value pairs
	 */
	protected Map<String, String> createBinding(final IDataRow row, final IMetaData metadata) {
		// Columns are read by position, so row content i must line up with metadata attribute i.
		final int count = metadata.getAttributeCount();
		final Map<String, String> bindings = new HashMap<String, String>();
		
		for(int i=0; i<count; i++) {
			final IAttribute att = metadata.getAttribute(i);
			Object value = row.getContent(i);
			// Null cells become empty strings, so every attribute always gets an entry and
			// templates never see null.
			value = value == null ? "" : value;
			
			// Attributes with the same id overwrite each other, and the later column wins.
			bindings.put(att.getId(), value.toString());
		}
		
		return bindings;
	}
}
