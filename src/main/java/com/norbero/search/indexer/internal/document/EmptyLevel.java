package com.norbero.search.indexer.internal.document;

import com.norbero.search.indexer.Level;

import java.util.Map;

/**
 * Always produces an empty string.
 * 
 */
public class EmptyLevel implements Level {
	/**
	 * @see com.norbero.search.indexer.Level#transform(java.util.Map)
	 */
	@Override
	public String transform(final Map<String, String> row) {
		// Ignores the row; the blank result is skipped as a keyword level.
		return "";
	}

}
