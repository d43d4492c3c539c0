/*
 * Search contract over indexed entities: query one or several entities by keywords with offset and
 * limit paging, optionally choosing wildcard, fuzzy or exact matching, or call test to get
 * SearchServiceImpl.TestResult entries up to a limit.
 */
package com.norbero.search.indexer;

import com.norbero.search.indexer.internal.search.SearchServiceImpl;

public interface SearchService {
	public enum SearchType {
		WILDCARD,
		FUZZY,
		EXACT
	};
	
	public SearchResults search(String entity, String keywords, int offset, int limit) throws IndexerException;
	public SearchResults search(String[] entities, String keywords, int offset, int limit) throws IndexerException;
	public SearchResults search(String[] entities, String keywords, int offset, int limit, SearchType type) throws IndexerException;
	public SearchServiceImpl.TestResult[] test(String entity, String keywords, int limit) throws IndexerException;
}
