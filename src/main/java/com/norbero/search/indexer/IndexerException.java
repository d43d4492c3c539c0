package com.norbero.search.indexer;

/**
 * Raised when an index cannot be searched, for instance when no searcher matches or the query
 * cannot be parsed.
 */
public class IndexerException extends Exception {

	private static final long serialVersionUID = 1L;

	public IndexerException(final String message) {
		super(message);
	}

	public IndexerException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
