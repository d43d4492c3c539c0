/*
 * Joins each bound value, trimmed, into one string in the map's key iteration order.
 */
package com.norbero.search.indexer.internal.document;

import com.norbero.search.indexer.Level;

import java.util.Map;

/**
 * String everything together.
 * 
 */
public class AllLevel implements Level {
	/**
	 * @see com.norbero.search.indexer.Level#transform(java.util.Map)
	 */
	@Override
	public String transform(final Map<String, String> row) {
		// Starting empty means an empty row yields "".
		String output = "";
		
		for(final String key : row.keySet()) {
			// Each value gets a trailing space, so values "a " and "b" give "a b ".
			output = new StringBuilder(output).append(row.get(key).trim()).append(" ").toString();
		}
		return output;
	}

}
