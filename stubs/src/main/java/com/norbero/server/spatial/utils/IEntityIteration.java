// Stand-in for the platform's spatial utilities (com.norbero.server.spatial.utils), which cannot be had here.
package com.norbero.server.spatial.utils;

import com.norbero.server.progress.ProgressMeter;
import com.norbero.server.spatial.ISpatialMapping;

import java.io.IOException;

import org.geotools.data.DataStore;

public interface IEntityIteration {
	void onEntity(String entity, ISpatialMapping mapping, DataStore dataStore, ProgressMeter monitor) throws IOException;
}
