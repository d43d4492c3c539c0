// Stand-in for GeoTools (org.geotools), which is not served here: only the members the index bundle and the stand-in engine use.
package org.geotools.data;

import java.io.IOException;

import org.geotools.feature.FeatureCollection;
import org.opengis.feature.Feature;
import org.opengis.feature.type.FeatureType;
import org.opengis.feature.type.Name;

public interface FeatureSource<T extends FeatureType, F extends Feature> {
	Name getName();

	T getSchema();

	/** The features of the query's filter, with only its property names (all when none are set). */
	FeatureCollection<T, F> getFeatures(DefaultQuery query) throws IOException;
}
