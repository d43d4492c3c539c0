// Stand-in for GeoTools (org.geotools), which is not served here: only the members the index bundle and the stand-in engine use.
package org.geotools.data;

import java.io.IOException;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public interface DataStore {
	String[] getTypeNames() throws IOException;

	FeatureSource<SimpleFeatureType, SimpleFeature> getFeatureSource(String typeName) throws IOException;
}
