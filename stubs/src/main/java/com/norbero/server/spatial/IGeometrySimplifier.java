// Stand-in for the platform's spatial API (com.norbero.server.spatial), which cannot be had here.
package com.norbero.server.spatial;

import com.vividsolutions.jts.geom.Geometry;

public interface IGeometrySimplifier {
	Geometry simplify(Geometry geometry);
}
