/*
 * Pairs a count with a list of SearchResult entries. The count is stored as given and need not
 * equal the list size, and a null list becomes one shared empty list, so getResults never returns
 * null.
 */
package com.norbero.search.indexer;

import java.util.ArrayList;
import java.util.List;

public class SearchResults {
	private static final List<SearchResult> EMPTY = new ArrayList<SearchResult>();
	
	private final int count;
	private final List<SearchResult> results;
	
	public SearchResults(int count, List<SearchResult> results) {
		this.count = count;
		this.results = (results == null) ? EMPTY : results;
	}

	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @return the results
	 */
	public List<SearchResult> getResults() {
		return results;
	}
	
	
	
}
