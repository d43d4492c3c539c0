package com.norbero.search.indexer.internal.data;

import com.norbero.search.indexer.Document;
import com.norbero.search.indexer.DocumentWriter;
import com.norbero.search.indexer.Level;
import com.norbero.search.indexer.LevelFactory;
import com.norbero.search.indexer.internal.DocumentFactory;
import com.norbero.search.indexer.internal.config.Display;

import java.util.Map;

/**
 * An implementation that updates the displays for each feature based on the 
 * data definition provided.
 * 
 */
public class DisplayDatadefinitionIterator extends AbstractDatadefinitionIterator {

	/** The display configuration for the index */
	private final Display display;
	
	public DisplayDatadefinitionIterator(final DocumentFactory documentFactory, final DocumentWriter documentWriter, final Display display) {
		super(documentFactory, documentWriter);
		
		this.display = display;
	}

	/**
	 * Update the display for each document created using the 
	 * display templates provided.
	 * 
	 * @param document The document to update
	 * @param bindings The available attribute/value pairs
	 * @param duplicate True if there are potential duplicate features
	 * @see com.norbero.search.indexer.internal.data.AbstractDatadefinitionIterator#process(com.norbero.search.indexer.Document, java.util.Map, boolean)
	 */
	@Override
	protected void process(final Document document, final Map<String, String> bindings, final boolean duplicate) throws Exception {
		// Each row asks LevelFactory for both templates again; it returns the Level it cached for
		// each.
		Level level = LevelFactory.create(this.display.getLevel1());
		String display = level.transform(bindings);
		document.setDisplay1(display);

		level = LevelFactory.create(this.display.getLevel2());
		display = level.transform(bindings);
		document.setDisplay2(display);

		// The duplicate flag is ignored here. Each row overwrites both displays, so for a repeated
		// id the last row read wins.
		this.documentWriter.updateDisplay(document);
	}
	
}
