// Stand-in for the platform's spatial utilities (com.norbero.server.spatial.utils), which cannot be had here.
package com.norbero.server.spatial.utils;

import com.norbero.server.progress.ProgressMeter;

import java.io.IOException;

import org.opengis.feature.Feature;

public interface IFeatureIteration {
	void onFeature(Feature feature, ProgressMeter monitor) throws IOException;
}
