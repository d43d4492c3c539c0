// Stand-in for the platform's spatial utilities (com.norbero.server.spatial.utils), which cannot be had here.
package com.norbero.server.spatial.utils;

import com.norbero.server.progress.ProgressMeter;

import java.io.IOException;
import java.util.Arrays;

import org.geotools.data.DataStore;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/** Calls back with the DataStore service of a spatial engine (property engine) that holds a type. */
public class DataStoreIterator {
	private final BundleContext context;

	public DataStoreIterator(final BundleContext context) {
		this.context = context;
	}

	/** A null meter gets one of its own; the iteration stops once the meter is aborted. */
	public void iterate(final String spatialEngine, final String typeName, final IDataStoreIteration callback, final ProgressMeter meter) throws IOException {
		final ProgressMeter monitor = meter == null ? new ProgressMeter() : meter;
		final ServiceReference[] references;
		try {
			references = this.context.getServiceReferences(DataStore.class.getName(), "(engine=" + spatialEngine + ")");
		}
		catch (final InvalidSyntaxException ex) {
			throw new IOException("Bad spatial engine name " + spatialEngine, ex);
		}
		if (references == null) {
			return;
		}
		for (final ServiceReference reference : references) {
			if (monitor.isAborted()) {
				return;
			}
			final DataStore dataStore = (DataStore) this.context.getService(reference);
			try {
				if (Arrays.asList(dataStore.getTypeNames()).contains(typeName)) {
					callback.onDataStore(spatialEngine, typeName, dataStore, monitor);
				}
			}
			finally {
				this.context.ungetService(reference);
			}
		}
	}
}
