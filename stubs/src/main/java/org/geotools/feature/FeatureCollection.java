// Stand-in for GeoTools (org.geotools), which is not served here: only the members the index bundle and the stand-in engine use.
package org.geotools.feature;

import org.opengis.feature.Feature;
import org.opengis.feature.type.FeatureType;

public interface FeatureCollection<T extends FeatureType, F extends Feature> {
	FeatureIterator<F> features();

	void close(FeatureIterator<F> iterator);
}
