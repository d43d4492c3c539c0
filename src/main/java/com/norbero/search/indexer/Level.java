package com.norbero.search.indexer;

import java.util.Map;

/**
 * Transforms a map of keywords into a string
 * 
 */
public interface Level {
	/**
	 * LevelFactory caches and shares instances, so implementations must keep no per-call state.
	 */
	public String transform(Map<String, String> keywords);
}
