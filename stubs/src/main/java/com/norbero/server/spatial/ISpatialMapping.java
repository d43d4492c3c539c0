// Stand-in for the platform's spatial API (com.norbero.server.spatial), which cannot be had here.
package com.norbero.server.spatial;

/** Where an entity lives in a spatial engine: the engine, the feature type and its key column. */
public interface ISpatialMapping {
	String getSpatialEngine();
	String getTypeName();
	String getKey();
}
