// Stand-in for the OpenGIS feature and filter API (org.opengis), which is not served here: only the members in use.
package org.opengis.feature.simple;

import org.opengis.feature.Feature;

public interface SimpleFeature extends Feature {
}
