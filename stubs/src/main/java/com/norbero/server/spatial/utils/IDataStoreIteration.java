// Stand-in for the platform's spatial utilities (com.norbero.server.spatial.utils), which cannot be had here.
package com.norbero.server.spatial.utils;

import com.norbero.server.progress.ProgressMeter;

import java.io.IOException;

import org.geotools.data.DataStore;

public interface IDataStoreIteration {
	void onDataStore(String spatialEngine, String typeName, DataStore dataStore, ProgressMeter monitor) throws IOException;
}
