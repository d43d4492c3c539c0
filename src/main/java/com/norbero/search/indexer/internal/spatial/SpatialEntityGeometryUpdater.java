/*
 * Reuses the parent's entity and geometry extraction, but each record gets a fresh document for
 * its id, which is sent to the writer's updateGeometry.
 */
package com.norbero.search.indexer.internal.spatial;

import com.norbero.search.indexer.Document;
import com.norbero.search.indexer.DocumentWriter;
import com.norbero.search.indexer.internal.DocumentFactory;

public class SpatialEntityGeometryUpdater 
	extends SpatialEntityDocumentBuilder{

	public SpatialEntityGeometryUpdater(
			final DocumentFactory documentFactory,
			final DocumentWriter documentWriter,
			final String entity) 
	{
		super(documentFactory, documentWriter, entity);
	}

	@Override
	public void next(final Object id, final Object obj) throws Exception {
        final Document document = this.documentFactory.create(id);
		process(id, document, obj);
		// The document holds only the id, the entity and the geometry that process set.
		this.documentWriter.updateGeometry(document);
	}

}
