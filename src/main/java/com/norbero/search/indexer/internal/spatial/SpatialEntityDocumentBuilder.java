/*
 * Fills a search document with the configured entity name and a single geometry taken from either
 * a Feature or a FeatureCollection, the two kinds of object SpatialFeatureReader passes to its
 * callback. For a collection, the default geometry of each feature is gathered and null ones are
 * skipped. One result is used directly, and several are wrapped in a GeometryCollection. Any other
 * input type leaves the geometry null.
 */
package com.norbero.search.indexer.internal.spatial;

import com.norbero.search.indexer.Document;
import com.norbero.search.indexer.DocumentWriter;
import com.norbero.search.indexer.internal.AbstractDocumentBuilder;
import com.norbero.search.indexer.internal.DocumentFactory;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;

import java.util.ArrayList;
import java.util.List;

import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.opengis.feature.Feature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpatialEntityDocumentBuilder extends AbstractDocumentBuilder {

	// --------------------------------------------------------------------------------------------
	// Class Fields
	// --------------------------------------------------------------------------------------------

	private static final Logger LOG = LoggerFactory.getLogger(SpatialEntityDocumentBuilder.class);

	// --------------------------------------------------------------------------------------------
	// Instance Fields
	// --------------------------------------------------------------------------------------------

    protected final String entity;
	
	// --------------------------------------------------------------------------------------------
	// Constructors
	// --------------------------------------------------------------------------------------------
	
	public SpatialEntityDocumentBuilder(
			final DocumentFactory documentFactory,
			final DocumentWriter documentWriter,
			final String entity) 
	{
		super(documentFactory, documentWriter);
        this.entity = entity;
    }
	
	// --------------------------------------------------------------------------------------------
	// AbstractDocumentBuilder Implementation
	// --------------------------------------------------------------------------------------------

	@Override
	protected void process(final Object id, final Document document, final Object obj) {
		// The entity is set before extraction, so the document carries it even if the method
		// returns early below.
		document.setEntity(this.entity);
		Geometry geometry = null;
		if (obj instanceof FeatureCollection) {
			final FeatureCollection fc = (FeatureCollection)obj;
			final List<Geometry> geometries = new ArrayList<Geometry>();
			// The iterator is closed through the collection in the finally block, which also runs
			// on the early return inside the loop.
			final FeatureIterator iter = fc.features();
			try {
				while (iter.hasNext()) {
					try {
						Feature feature = iter.next();
						final Geometry g = (Geometry)feature.getDefaultGeometryProperty().getValue();
						// A feature without geometry is skipped. If every feature lacks one, the
						// list stays empty and the document gets a null geometry.
						if (g == null) {
							LOG.warn("Geometry for id: " + id + " in entity: " + this.entity + " is null, not adding to geometry array");
						} else {
							geometries.add(g);
						}
					}
					catch(IllegalArgumentException iaex) {
						LOG.warn("Unable to collect geometry for " + this.entity + "/" + id, iaex);
						// This leaves the whole method, so setGeometry is never called for this
						// document.
						return;
					}
				}
			} finally {
				fc.close(iter);
			}
			// Zero geometries keep null, one is used as is, and three become a GeometryCollection
			// of three built with the first geometry's factory.
			if (geometries.size() == 1) 
				geometry = geometries.get(0);
			else if (geometries.size() > 1)
				geometry = new GeometryCollection(
						geometries.toArray(new Geometry[geometries.size()]), 
						geometries.get(0).getFactory());
		}
		else if (obj instanceof Feature) {
			final Feature feature = (Feature)obj;
			geometry = (Geometry)feature.getDefaultGeometryProperty().getValue();
		}
		document.setGeometry(geometry);
	}
	
}
