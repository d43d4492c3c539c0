/*
 * Document builder whose only processing step overwrites the document's entity with the value
 * given here and ignores the feature. The id and other defaults come from the DocumentFactory, and
 * the base class then hands the document to the writer.
 */
package com.norbero.search.indexer.internal;

import com.norbero.search.indexer.Document;
import com.norbero.search.indexer.DocumentWriter;
import com.norbero.search.indexer.FeatureIterator;

public class EntityDocumentBuilder extends AbstractDocumentBuilder implements FeatureIterator {
	private final String entity; 

	public EntityDocumentBuilder(DocumentFactory documentFactory, DocumentWriter documentWriter, String entity) {
		super(documentFactory, documentWriter);
		this.entity = entity;
	}

	/* (non-Javadoc)
	 * @see com.norbero.search.indexer.internal.AbstractDocumentBuilder#process(java.lang.Object, com.norbero.search.indexer.Document, java.lang.Object)
	 */
	@Override
	protected void process(Object id, Document document, Object feature) {
		document.setEntity(this.entity);
	}

}
