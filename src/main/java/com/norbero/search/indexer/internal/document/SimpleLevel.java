package com.norbero.search.indexer.internal.document;

import com.norbero.search.indexer.Level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Just replace all template variables with data supplied from the data definition.
 * 
 */
public class SimpleLevel implements Level {

	/** The template to update */
	private final String template;
	
	/** A list of all the keys to replace */
	private final List<String> keys = new ArrayList<String>();
	
	/**
	 * Create a new level with the provided display template.
	 * 
	 * @param template The template to use for display
	 */
	public SimpleLevel(final String template) {
		super();
		
		this.template = template;
		
		// Collects each ${name} in order of appearance, duplicates included. Every "${" needs a
		// later "}".
		int idx = template.indexOf("${");
		while(idx >= 0) {
			final int idx2 = template.indexOf("}", idx);
			final String key = template.substring(idx + 2, idx2);
			this.keys.add(key);
			
			idx = template.indexOf("${", idx2);
		}
	}
	/**
	 * @see com.norbero.search.indexer.Level#transform(java.util.Map)
	 */
	@Override
	public String transform(final Map<String, String> row) {
		String output = this.template;
		
		for (final String key : this.keys) {
			String value = row.get(key);
			value = value == null ? "" : value.trim();
			// Replaces all occurrences. A missing binding becomes empty and values are trimmed, so
			// "${NUM} ${ST}" with NUM " 12 " and ST "Main St" gives "12 Main St".
			output = output.replace(new StringBuilder("${").append(key).append("}").toString(), value);
		}
		return output;
	}
}
