// Stand-in for the platform's spatial utilities (com.norbero.server.spatial.utils), which cannot be had here.
package com.norbero.server.spatial.utils;

import com.norbero.server.progress.ProgressMeter;
import com.norbero.server.spatial.ISpatialMapping;

import java.io.IOException;

public interface ISpatialMappingIteration {
	void onSpatialMapping(String entity, ISpatialMapping mapping, ProgressMeter monitor) throws IOException;
}
