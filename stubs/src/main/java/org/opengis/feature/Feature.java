// Stand-in for the OpenGIS feature and filter API (org.opengis), which is not served here: only the members in use.
package org.opengis.feature;

public interface Feature {
	/** The named property, or null when the feature has none of that name. */
	Property getProperty(String name);

	GeometryAttribute getDefaultGeometryProperty();
}
