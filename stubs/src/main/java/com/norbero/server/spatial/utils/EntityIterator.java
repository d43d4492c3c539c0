// Stand-in for the platform's spatial utilities (com.norbero.server.spatial.utils), which cannot be had here.
package com.norbero.server.spatial.utils;

import com.norbero.server.progress.ProgressMeter;

import java.io.IOException;

import org.osgi.framework.BundleContext;

/** Calls back with each mapping of an entity together with the DataStore of its engine. */
public class EntityIterator {
	private final BundleContext context;

	public EntityIterator(final BundleContext context) {
		this.context = context;
	}

	/** A null meter gets one of its own; the iteration stops once the meter is aborted. */
	public void iterate(final String entity, final IEntityIteration callback, final ProgressMeter meter) throws IOException {
		new SpatialMappingIterator(this.context).iterate(entity, (name, mapping, monitor) ->
			new DataStoreIterator(this.context).iterate(mapping.getSpatialEngine(), mapping.getTypeName(),
				(engine, typeName, dataStore, m) -> callback.onEntity(name, mapping, dataStore, m), monitor), meter);
	}
}
