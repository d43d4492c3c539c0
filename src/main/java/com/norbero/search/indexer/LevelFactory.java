/*
 * Maps a template string to a Level. A null or blank template gives one shared EmptyLevel, and
 * "all" in any letter case, after trimming, gives one shared AllLevel. Any other text gets a
 * SimpleLevel that is cached, so repeated calls with the same template return the same instance.
 */
package com.norbero.search.indexer;

import com.norbero.search.indexer.internal.document.AllLevel;
import com.norbero.search.indexer.internal.document.EmptyLevel;
import com.norbero.search.indexer.internal.document.SimpleLevel;

import java.util.HashMap;
import java.util.Map;

public class LevelFactory {
	private static final Map<String, Level> cache = new HashMap<String, Level>();
	private static final Level emptyLevel = new EmptyLevel();
	private static final Level allLevel = new AllLevel();
	
	public static Level create(final String template) {
		if ( template == null || template.trim().length() == 0 ) {
			return emptyLevel;
		}
		else {
			if ( template.trim().equalsIgnoreCase("all") ) {
				return allLevel;
			}
			// The cache is keyed by the untrimmed template, so " a" and "a" get separate
			// SimpleLevel instances.
			Level level = cache.get(template);
			if ( level == null ) {
				level = new SimpleLevel(template);
				cache.put(template, level);
			}
			return level;
		}
	}
	
}
