/*
 * Turns each feature into one Document. next asks the DocumentFactory for a document preset from
 * the id, lets the subclass fill it in process, then passes it to the DocumentWriter. The writer
 * therefore receives the document only after process has returned.
 */
package com.norbero.search.indexer.internal;

import com.norbero.search.indexer.Document;
import com.norbero.search.indexer.DocumentWriter;
import com.norbero.search.indexer.FeatureIterator;

public abstract class AbstractDocumentBuilder implements FeatureIterator {
	protected final DocumentFactory documentFactory;
	protected final DocumentWriter documentWriter;

	public AbstractDocumentBuilder(DocumentFactory documentFactory, DocumentWriter documentWriter) {
		this.documentFactory = documentFactory;
		this.documentWriter = documentWriter;
	}

	@Override
	public void next(final Object id, final Object feature) throws Exception {
		final Document document = this.documentFactory.create(id);
		process(id, document, feature);
		this.documentWriter.add(document);
	}

	protected abstract void process(Object id, Document document, Object feature); 
	
	
	
}
