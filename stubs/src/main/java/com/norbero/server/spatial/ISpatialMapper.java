// Stand-in for the platform's spatial API (com.norbero.server.spatial), which cannot be had here.
package com.norbero.server.spatial;

/** A service with property entity = the entity it maps; it gives that entity's mappings. */
public interface ISpatialMapper {
	ISpatialMapping[] getMappings();
}
