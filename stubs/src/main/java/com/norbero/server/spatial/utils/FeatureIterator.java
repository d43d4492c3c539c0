// Stand-in for the platform's spatial utilities (com.norbero.server.spatial.utils), which cannot be had here.
package com.norbero.server.spatial.utils;

import com.norbero.server.progress.ProgressMeter;

import java.io.IOException;

import org.geotools.data.DataStore;
import org.geotools.data.DefaultQuery;
import org.geotools.feature.FeatureCollection;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;

/** Calls back with each feature of a type that passes a filter, holding only the given properties. */
public class FeatureIterator {
	private final DataStore dataStore;
	private final DefaultQuery query;

	public FeatureIterator(final DataStore dataStore, final String typeName, final Filter filter, final String[] properties) {
		this.dataStore = dataStore;
		this.query = new DefaultQuery(typeName);
		this.query.setFilter(filter);
		this.query.setPropertyNames(properties);
	}

	/** A null meter gets one of its own; the iteration stops once the meter is aborted. */
	public void iterate(final IFeatureIteration callback, final ProgressMeter meter) throws IOException {
		final ProgressMeter monitor = meter == null ? new ProgressMeter() : meter;
		final FeatureCollection<SimpleFeatureType, SimpleFeature> features =
			this.dataStore.getFeatureSource(this.query.getTypeName()).getFeatures(this.query);
		final org.geotools.feature.FeatureIterator<SimpleFeature> iterator = features.features();
		try {
			while (iterator.hasNext() && !monitor.isAborted()) {
				callback.onFeature(iterator.next(), monitor);
			}
		}
		finally {
			features.close(iterator);
		}
	}
}
