package com.norbero.search.indexer.internal.data;

import com.norbero.search.indexer.Document;
import com.norbero.search.indexer.DocumentWriter;
import com.norbero.search.indexer.KeywordFilter;
import com.norbero.search.indexer.Level;
import com.norbero.search.indexer.LevelFactory;
import com.norbero.search.indexer.internal.Activator;
import com.norbero.search.indexer.internal.DocumentFactory;
import com.norbero.search.indexer.internal.config.Keywords;

import java.util.Map;

/**
 * An implementation that updates the keywords for each feature based on the 
 * data definition provided.
 * 
 */
public class KeywordDatadefinitionIterator extends AbstractDatadefinitionIterator { 
	
	/** The keyword filter to manipulate specific keywords */
	private final KeywordFilter keywordFilter;
	
	/** Set to true to replace all the keywords for an existing document */
	private final boolean replace;
	
	/** The keyword levels */
	private final Level[] levels;
	
	public KeywordDatadefinitionIterator(final DocumentFactory documentFactory, final DocumentWriter documentWriter, final Keywords keywords, final KeywordFilter keywordFilter, final boolean replace) {
		super(documentFactory, documentWriter);
		
		this.keywordFilter = keywordFilter;
		this.replace = replace;
		// There are exactly five levels, matching keywords_1 to keywords_5 in the writer.
		// keywords.getLevels() must hold at least five templates.
		this.levels = new Level[Activator.KEYWORD_LENGTH];
		
		for(int i=0; i<this.levels.length; i++) {
			final String template = keywords.getLevels().get(i);
			this.levels[i] = LevelFactory.create(template);
		}
	}


	/**
	 * Update the keywords for each document created using the 
	 * keyword templates provided.
	 * 
	 * @param document The document to update
	 * @param bindings The available attribute/value pairs
	 * @param duplicate True if there are potential duplicate features
	 * @see com.norbero.search.indexer.internal.data.AbstractDatadefinitionIterator#process(com.norbero.search.indexer.Document, java.util.Map, boolean)
	 */
	@Override
	protected void process(final Document document, final Map<String, String> bindings, final boolean duplicate) throws Exception {
		// iterate over all available templates and transform the keyword templates
		// based on the data provided
		for(int i=0; i<this.levels.length; i++) {
			String keywords = this.levels[i].transform(bindings);
			// A null filter leaves keywords unfiltered. The filter must not return null, because
			// the result is trimmed next.
			keywords = this.keywordFilter == null ? keywords : this.keywordFilter.filter(keywords);
			
			// Blank levels are skipped so that no empty keyword is added.
			if (keywords.trim().length() > 0) {
				// The level index is 0-based, and the writer stores level i as keywords_(i+1).
				document.addKeyword(i, keywords);
			}
		}
		this.documentWriter.updateKeywords(document, replace, duplicate);
	}
}
