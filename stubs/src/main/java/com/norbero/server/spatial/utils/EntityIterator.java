// Stand-in for the platform's spatial utilities (com.norbero.server.spatial.utils), which cannot be had here.
package com.norbero.server.spatial.utils;

import com.norbero.server.progress.ProgressMeter;
import com.norbero.server.spatial.ISpatialMapping;

import java.io.IOException;

import org.geotools.data.DataStore;
import org.osgi.framework.BundleContext;

/** Calls back with each mapping of an entity together with the DataStore of its engine. */
public class EntityIterator {
	private final BundleContext context;

	public EntityIterator(final BundleContext context) {
		this.context = context;
	}

	/** A null meter gets one of its own; the iteration stops once the meter is aborted. */
	public void iterate(final String entity, final IEntityIteration callback, final ProgressMeter meter) throws IOException {
		new SpatialMappingIterator(this.context).iterate(entity, new ISpatialMappingIteration() {
			@Override
			public void onSpatialMapping(final String name, final ISpatialMapping mapping, final ProgressMeter monitor) throws IOException {
				new DataStoreIterator(EntityIterator.this.context).iterate(mapping.getSpatialEngine(), mapping.getTypeName(),
					new IDataStoreIteration() {
						@Override
						public void onDataStore(final String engine, final String typeName, final DataStore dataStore,
							final ProgressMeter m) throws IOException {
							callback.onEntity(name, mapping, dataStore, m);
						}
					}, monitor);
			}
		}, meter);
	}
}
