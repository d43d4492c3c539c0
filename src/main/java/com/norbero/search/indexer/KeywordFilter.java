package com.norbero.search.indexer;

/**
 * Returns a processed string of keywords
 * 
 */
public interface KeywordFilter {
	/**
	 * Implementations may wrap another filter and apply it before their own processing.
	 */
	public String filter(String words);
}
