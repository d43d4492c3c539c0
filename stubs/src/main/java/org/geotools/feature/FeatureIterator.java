// Stand-in for GeoTools (org.geotools), which is not served here: only the members the index bundle and the stand-in engine use.
package org.geotools.feature;

import org.opengis.feature.Feature;

public interface FeatureIterator<F extends Feature> {
	boolean hasNext();

	F next();

	void close();
}
