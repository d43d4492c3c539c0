/*
 * Keyword filter that appends synonyms loaded from text files. Each file is read at construction,
 * first at the path as given and otherwise under the platform location. Blank lines and lines
 * starting with # are skipped, key=value lines add one mapping, and comma lists map each item to
 * all the others. filter runs the chained filter first, then looks up each space-separated word
 * and the whole phrase in lower case, and appends each distinct synonym it finds.
 */
package com.norbero.search.indexer.internal;

import com.norbero.search.indexer.KeywordFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Allows files of the format 1=two, 2=one to provide synonyms
 * 
 */
public class FileSynonymBuilder implements KeywordFilter {
	
	private final static Logger LOG = LoggerFactory.getLogger(FileSynonymBuilder.class);
	
	private final KeywordFilter chain;
	private final Map<String, String> synonyms;

	public FileSynonymBuilder(List<String> files, KeywordFilter chain) {
		this.chain = chain;
		this.synonyms = new HashMap<String, String>();
		// Files are loaded in list order; the map keeps one value per key, so a later line for the
		// same key replaces an earlier one.
		for ( String file : files ) {
			loadSynonyms(file);
		}
	}

	private void loadSynonyms(final String file) {
		try {
			File f = new File(file);
			// A path that does not exist as given is resolved against the platform location; if
			// the file is missing there too, the error is logged and the file is skipped.
			if ( !f.exists() ) {
				final IPath platformPath = Platform.getLocation();
				final IPath filePath = platformPath.append(file);
				f = filePath.toFile();
			}
			
			LOG.debug("Loading Synonyms from: {}", f);
			final BufferedReader r = new BufferedReader(new FileReader(f));
			try {
				String line = r.readLine();
				while ( line != null ) {
					line = line.trim(); 
					if ( line.length() > 0 && line.charAt(0) != '#' ) {
						process(line);
					}
					line = r.readLine();
				}
				
				LOG.debug("Loaded {} synonyms", this.synonyms.size());
				
			}
			finally {
				r.close();
			}
		}
		catch ( final FileNotFoundException e ) {
			LOG.error(e.getMessage(), e);
		}
		catch ( final IOException e ) {
			LOG.error(e.getMessage(), e);
		}
	}

	private void process(final String line) {
		int idx = line.indexOf('=');
		// idx > 0 requires a non-empty key, so a line such as "=x" falls to the comma branch and,
		// having no comma, is ignored.
		if ( idx > 0 ) {
			final String key = line.substring(0, idx);
			final String value = line.substring(idx + 1);
			addSynonym(key, value);
		}
		else {
			// For "a,b,c" this maps a to "b c", b to "a c" and c to "a b"; a single item with no
			// comma adds nothing.
			String[] values = line.split(",");
			if ( values.length > 1 ) {
				final StringBuilder sb = new StringBuilder();
				for ( int i = 0; i < values.length; i++ ) {
					// Each value in a comma separated list maps to all the other values
					sb.setLength(0);
					for ( int j = 0; j < values.length; j++ ) {
						if ( i != j ) {
							sb.append(' ').append(values[j]);
						}
					}
					
					this.addSynonym(values[i], sb.toString());
				}
			}
		}
	}

	private void addSynonym(final String key, final String value) {
		final String k = key.trim();
		final String v = value.trim();
		// Self-mappings such as Car=car are dropped; keys are stored in lower case, while values
		// keep their case.
		if ( !k.equalsIgnoreCase(v) ) {
			this.synonyms.put(k.toLowerCase(), v);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.norbero.search.indexer.KeywordFilter#filter(java.lang.String)
	 */
	@Override
	public String filter(String words) {
		if ( this.chain != null ) {
			words = this.chain.filter(words);
		}
		
		// If the chain leaves nothing but whitespace, the result is "" and no lookup is done.
		if ( words.trim().length() == 0 ) {
			return "";
		}

		final List<String> syns = new ArrayList<String>();
		final String[] items = words.split(" ");
		
		// Collect the synonyms of each word, then of the whole phrase
		String syn;
		for ( int i = 0; i < items.length; i++ ) {
			syn = this.synonyms.get(items[i].toLowerCase());
			if ( syn != null && !syns.contains(syn) ) {
				syns.add(syn);
			}
		}

		// The whole-phrase lookup uses the untrimmed input, so a loaded key such as "new york"
		// matches only input that is exactly that phrase in any letter case.
		syn = this.synonyms.get(words.toLowerCase());
		if ( syn != null && !syns.contains(syn) ) {
			syns.add(syn);
		}
		
		// The original text comes first and synonyms follow: with car mapped to "auto", "Car park"
		// becomes "Car park auto".
		final StringBuilder sb = new StringBuilder(words);
		for ( final String s : syns ) {
			sb.append(' ').append(s);
		}
		
		return sb.toString();
	}

}
