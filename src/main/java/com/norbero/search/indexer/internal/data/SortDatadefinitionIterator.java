package com.norbero.search.indexer.internal.data;

import com.norbero.search.indexer.Document;
import com.norbero.search.indexer.DocumentWriter;
import com.norbero.search.indexer.Level;
import com.norbero.search.indexer.LevelFactory;
import com.norbero.search.indexer.internal.DocumentFactory;

import java.util.Map;

/**
 * Update the sort key for each document.
 * 
 */
public class SortDatadefinitionIterator extends AbstractDatadefinitionIterator {

	/** The sort key template */
	private final Level template;
	
	public SortDatadefinitionIterator(final DocumentFactory documentFactory, final DocumentWriter documentWriter, final String value) {
		super(documentFactory, documentWriter);
		
		// Parsed once at construction and reused for every row.
		this.template = LevelFactory.create(value);
	}

	/**
	 * Update the sort for each document created using the 
	 * sort template provided.
	 * 
	 * @param document The document to update
	 * @param bindings The available attribute/value pairs
	 * @param duplicate True if there are potential duplicate features
	 * @see com.norbero.search.indexer.internal.data.AbstractDatadefinitionIterator#process(com.norbero.search.indexer.Document, java.util.Map, boolean)
	 */
	@Override
	protected void process(final Document document, final Map<String, String> bindings, final boolean duplicate) throws Exception {
		final String sort = this.template.transform(bindings);
		document.setSort(sort);
		
		// A blank sort value makes the writer remove the sort field. Any call also marks the index
		// as sorted, so cleanup then drops documents without a sort field.
		this.documentWriter.updateSort(document);
	}
}
