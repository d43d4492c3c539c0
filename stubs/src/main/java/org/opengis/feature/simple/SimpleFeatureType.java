// Stand-in for the OpenGIS feature and filter API (org.opengis), which is not served here: only the members in use.
package org.opengis.feature.simple;

import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.FeatureType;
import org.opengis.feature.type.GeometryDescriptor;

public interface SimpleFeatureType extends FeatureType {
	/** The attribute of that name, or null. */
	AttributeDescriptor getDescriptor(String name);

	GeometryDescriptor getGeometryDescriptor();
}
