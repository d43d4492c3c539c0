/*
 * Stamps each new Document with per-entity settings. create builds a document with the shared
 * simplifier and centroid provider, then sets the entity, id, weight and CRS fixed at
 * construction. The id goes through Document.setId, so a numeric id such as 12.0 becomes "12".
 */
package com.norbero.search.indexer.internal;

import com.norbero.search.indexer.Document;
import com.norbero.server.spatial.ICentroidProvider;
import com.norbero.server.spatial.IGeometrySimplifier;

/**
 * 
 * Creates documents from ids
 * 
 */
public class DocumentFactory {
	private final String entity;
	private final IGeometrySimplifier geometrySimplifier;
	private final ICentroidProvider centroidProvider;
	private final float weight;
	private final String crs;
	
	public DocumentFactory(String entity, IGeometrySimplifier geometrySimplifier, ICentroidProvider centroidProvider, float weight, String crs) {
		this.entity = entity;
		this.geometrySimplifier = geometrySimplifier;
		this.centroidProvider = centroidProvider;
		this.weight = weight;
		this.crs = crs;
	}
	
	public Document create(final Object id) {
		final Document doc = new Document(this.geometrySimplifier, this.centroidProvider);
		doc.setEntity(this.entity);
		doc.setId(id);
		doc.setWeight(this.weight);
		doc.setCrs(crs);
		
		return doc;
	}
}
