package com.norbero.search.indexer.internal.document;

import com.norbero.search.indexer.Document;
import com.norbero.search.indexer.DocumentWriter;
import com.norbero.search.indexer.internal.Activator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A document writer that stores documents in a Lucene index.
 * 
 */
public class LuceneDocumentWriter implements DocumentWriter {

	/** The log */
	private static final Logger LOG = LoggerFactory.getLogger(LuceneDocumentWriter.class);

	/** Used to write data */
	private IndexWriter writer;
	
	/** Used to read and update data*/
	private IndexReader reader;

	/** The boost weights for each level */
	private List<Integer> weights;

	/** The location to place the index */
	private File indexLocation;
	
	/** The default analyser */
	private Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_29);
	
	/** Tracks number of documents added */
	private int documentsAdded = 0;
	
	/** Tracks number of documents where geometry is added/updated */
	private int geometryUpdated = 0;
	/** Tracks number of documents where geometry not found */
	private int geometryNotFound = 0;
	/** Tracks number of documents where geometry has duplicate features */
	private int geometryDuplicate = 0;
	
	/** Tracks number of documents where display is added/updated */
	private int displayUpdated = 0;
	/** Tracks number of documents where display not found */
	private int displayNotFound = 0;
	/** Tracks number of documents where display has duplicate features */
	private int displayDuplicate = 0;

	/** Tracks number of documents where keywords are added/updated */
	private int keywordUpdated = 0;
	/** Tracks number of documents where keywords not found */
	private int keywordNotFound = 0;
	/** Tracks number of documents where keywords have duplicate features */
	private int keywordDuplicate = 0;

	/** Tracks number of documents where sort keyword is added/updated */
	private int sortUpdated = 0;
	/** Tracks number of documents where sort keyword not found */
	private int sortNotFound = 0;
	/** Tracks number of documents where sort keyword has duplicate features */
	private int sortDuplicate = 0;

	/** Tracks number of documents removed */
	private int deleted = 0;
	
	/** True if sort keywords are used. */
	private boolean sorted = false;
	
	/** The number of documents currently added */
	private int numDocs = 0;
	
	/**
	 * Create a new write to use to build the index.
	 * 
	 * @param indexLocation Specifies where to write the index to.
	 * @throws Exception on error
	 */
	public LuceneDocumentWriter(final File indexLocation) throws Exception {
		// Defaults to create, which starts a new index and discards any existing one at the
		// location.
		this(indexLocation, true);
	}
	
	/**
	 * Create a new writer for the provided index location.
	 * 
	 * @param indexLocation The index location
	 * @throws Exception on error
	 * @param create True to reset the index
	 */
	public LuceneDocumentWriter(final File indexLocation, final boolean create) throws Exception {
		this.indexLocation = indexLocation;
		this.weights = new ArrayList<Integer>();
		
		// Weights run from 50 for level 1 down to 10 for level 5.
		for(int i = Activator.KEYWORD_LENGTH; i>=1; i--) {
			this.weights.add(i * 10);
		}

		final FSDirectory directory = FSDirectory.open(indexLocation);
		// The writer holds the index write lock until it is closed.
		this.writer = new IndexWriter(directory, this.analyzer, create, IndexWriter.MaxFieldLength.UNLIMITED);
	}
	
	
	/**
	 * @see com.norbero.search.indexer.DocumentWriter#add(com.norbero.search.indexer.Document)
	 */
	@Override
	public void add(final Document document) throws Exception {
		final org.apache.lucene.document.Document doc = new org.apache.lucene.document.Document();
		doc.setBoost(document.getWeight());
		
		doc.add(new Field("entity",  document.getEntity(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		// Entity and id are not analyzed, so the update methods can find a document by the exact
		// id term.
		doc.add(new Field("id",  document.getId(), Field.Store.YES, Field.Index.NOT_ANALYZED));

		final String centroid = document.getCentroid();
		if (centroid != null) {
			doc.add(new Field("centroid", centroid, Field.Store.YES, Field.Index.NO));
		}
		
		final String envelope = document.getEnvelope();
		if (envelope != null) {
			doc.add(new Field("envelope",  envelope, Field.Store.YES, Field.Index.NO));
		}
		
		final String sort = document.getSort();
		if (sort != null) {
			doc.add(new Field("sort", sort, Field.Store.YES, Field.Index.NOT_ANALYZED));
		}
		
		// Insert document
		this.writer.addDocument(doc);
		// Added documents stay invisible to the update methods until committed, because their
		// reader is opened on the last commit.
		this.documentsAdded++;
	}


	/**
	 * @see com.norbero.search.indexer.DocumentWriter#updateGeometry(com.norbero.search.indexer.Document)
	 */
	@Override
	public void updateGeometry(final Document document) throws Exception {
		checkReader();
		
		final Term term = new Term("id", document.getId());
		// The read-only reader is a snapshot of the last commit, so updates made through the
		// writer since then are not seen.
		final TermDocs d = this.reader.termDocs(term);
		if (d.next()) {
			final org.apache.lucene.document.Document doc = this.reader.document(d.doc());
			// Boost is not kept in the stored document, so it is set again before the re-add.
			doc.setBoost(document.getWeight());

			// Add the centroid
			String fieldName = "centroid";
			Field field = doc.getField(fieldName);
			if (field != null) {
				// Only stored fields come back from the reader. Every field here is therefore
				// stored, or it would be lost on the re-add.
				field.setValue(document.getCentroid());
			} else {
				field = new Field(fieldName, document.getCentroid(), Field.Store.YES, Field.Index.NO);
				doc.add(field);
			}

			// Add the envelope
			fieldName = "envelope";
			field = doc.getField(fieldName);
			if (field != null) {
				field.setValue(document.getEnvelope());
			} else {
				field = new Field(fieldName, document.getEnvelope(), Field.Store.YES, Field.Index.NO);
				doc.add(field);
			}
			
			// Update the document
			this.writer.updateDocument(term, doc);
			this.geometryUpdated+=1;
			
			// check for duplicates
			while (d.next()) {
				// Counts only the extra documents with this id found in the snapshot.
				this.geometryDuplicate++;
			}
		} else {
			this.geometryNotFound++;
		}
	}

	/**
	 * @see com.norbero.search.indexer.DocumentWriter#updateDisplay(com.norbero.search.indexer.Document)
	 */
	@Override
	public void updateDisplay(final Document document) throws Exception {
		checkReader();

		final Term term = new Term("id", document.getId());
		final TermDocs d = this.reader.termDocs(term);
		if (d.next()) {
			final org.apache.lucene.document.Document doc = this.reader.document(d.doc());
			doc.setBoost(document.getWeight());

			// Set the display1
			String fieldName = "display_1";
			Field field = doc.getField(fieldName);
			if (field != null) {
				field.setValue(document.getDisplay1());
			} else {
				field = new Field(fieldName, document.getDisplay1(), Field.Store.YES, Field.Index.NO);
				doc.add(field);
			}
			
			// Set the display2
			fieldName = "display_2";
			field = doc.getField(fieldName);
			if (field != null) {
				field.setValue(document.getDisplay2());
			} else {
				field = new Field(fieldName, document.getDisplay2(), Field.Store.YES, Field.Index.NO);
				doc.add(field);
			}
			
			// Update the document
			this.writer.updateDocument(term, doc);
			this.displayUpdated+=1;

			// check for duplicates
			while (d.next()) {
				this.displayDuplicate++;
			}
		} else {
			this.displayNotFound++;
		}
	}
	

	/**
	 * @see com.norbero.search.indexer.DocumentWriter#updateKeywords(com.norbero.search.indexer.Document, boolean, boolean)
	 */
	@Override
	public void updateKeywords(final Document document, final boolean replace, final boolean duplicate) throws Exception {
		// This commits once per duplicate row, and those commits survive a later abort.
		if (duplicate) {
			// commit pending changes so the document is re-read
			// with its earlier updates
			commit();
		}
		checkReader();
		
		final Term term = new Term("id", document.getId());
		final TermDocs d = this.reader.termDocs(term);
		if (d.next()) {
			final org.apache.lucene.document.Document doc = this.reader.document(d.doc());
			doc.setBoost(document.getWeight());
			
			for(int i=0; i<Activator.KEYWORD_LENGTH; i++) {
				final String fieldName = new StringBuilder("keywords_").append(i+1).toString();
				
				final String keyword = document.getKeyword(i);
				if (keyword != null && keyword.trim().length() > 0) {
					Field field = doc.getField(fieldName);
					if (field == null) {
						field = new Field(fieldName, keyword, Field.Store.YES, Field.Index.ANALYZED);
						doc.add(field);
					} else {
						String fieldValue = keyword;
						// Overwrite only when replacing a non-duplicate; otherwise append. For
						// example, existing "main st" and new "high st" give "main st high st".
						if (!replace || duplicate) {
							// if not replacing or there are duplicates we have to append existing keywords
							final String existing = field.stringValue();
							if (existing != null) {
								fieldValue = new StringBuilder(existing).append(' ').append(keyword).toString();
							}
						}
						
						field.setValue(fieldValue);
					}
				} else if (replace) {
					// With replace, a blank level removes the stored keywords for that level.
					// Without replace, they are kept.
					doc.removeField(fieldName);
				}
			}

			// Update the document
			this.writer.updateDocument(term, doc);
			this.keywordUpdated+=1;

			// check for duplicates
			while (d.next()) {
				this.keywordDuplicate++;
			}
		} else {
			this.keywordNotFound++;
		}
	}

	
	/**
	 * @see com.norbero.search.indexer.DocumentWriter#updateSort(com.norbero.search.indexer.Document)
	 */
	@Override
	public void updateSort(final Document document) throws Exception {
		// Once this is set, cleanup drops every document that lacks a sort field.
		this.sorted = true;
		checkReader();
		
		final Term term = new Term("id", document.getId());
		final TermDocs d = this.reader.termDocs(term);
		if (d.next()) {
			final org.apache.lucene.document.Document doc = this.reader.document(d.doc());
			doc.setBoost(document.getWeight());
			
			final String fieldName = "sort";
			final String sort = document.getSort();
			
			if (sort != null && sort.trim().length() > 0) {
				Field field = doc.getField(fieldName);
				if (field == null) {
					field = new Field(fieldName, sort, Field.Store.YES, Field.Index.NOT_ANALYZED);
					doc.add(field);
				} else {
					field.setValue(sort);
				}
			} else {
				// A blank sort removes the field, which makes cleanup delete the document.
				doc.removeField(fieldName);
			}

			// Update the document
			this.writer.updateDocument(term, doc);
			this.sortUpdated+=1;

			// check for duplicates
			while (d.next()) {
				this.sortDuplicate++;
			}
		} else {
			this.sortNotFound++;
		}
	}

	/**
	 * Remove any documents that don't have all the 
	 * configured fields.
	 * 
	 * @throws Exception on error
	 */
	private void cleanup() throws Exception {
		if (this.reader != null) {
			this.reader.close();
		}
		final Directory dir =  FSDirectory.open(this.indexLocation);
		// Opened writable so that documents can be deleted. The writer must already be closed,
		// because deleting needs the index write lock.
		this.reader = IndexReader.open(dir, false);
		final int numDocs = this.reader.numDocs();
		
		boolean keywordsFound = false;
		// Document numbers 0 to numDocs-1 are all live only because close optimized the index
		// first, leaving no deleted slots.
		for(int i=0; i<numDocs; i++) {
			final org.apache.lucene.document.Document doc = this.reader.document(i);
			
			boolean keepDocument = false;
			for(int j=0; j<Activator.KEYWORD_LENGTH; j++) {
				final String fieldName = new StringBuilder("keywords_").append(j+1).toString();
				
				final Field field = doc.getField(fieldName);
				if (field != null) {
					keywordsFound = true;
					// One keyword level is enough to keep a document.
					keepDocument = true;
					break;
				}
			}
			
			if (keepDocument && this.sorted) {
				// remove if no keywords defined for sort
				final Field field = doc.getField("sort");
				if (field == null) {
					keepDocument = false;
				}
			}
			
			if (!keepDocument) {
				this.reader.deleteDocument(i);
				this.deleted++;
			}
		}
		// Closing the reader writes the deletions.
		this.reader.close();
		this.reader = null;
		
		if (this.deleted > 0) {
			// Reopened only to optimize away the deleted documents and closed again, so the writer
			// stays null afterwards.
			this.writer = new IndexWriter(dir, this.analyzer, false, IndexWriter.MaxFieldLength.UNLIMITED);
			this.writer.optimize();
			this.writer.close();
			this.writer = null;
			if (!keywordsFound) {
				LOG.error("No documents have any keywords defined, check that the keyword templates match their data definition");
			}
		}
	}

	/**
	 * @see com.norbero.search.indexer.DocumentWriter#abort()
	 */
	@Override
	public void abort() throws Exception {
		if (this.writer != null) {
			LOG.debug("Rolling back index");
			// Discards changes since the last commit; commits already made stay.
			this.writer.rollback();
			LOG.debug("Closing Index");
			this.writer.close();
			this.writer = null;
		}
		if (this.reader != null) {
			this.reader.close();
			this.reader = null;
		}
	}

	/**
	 * @see com.norbero.search.indexer.DocumentWriter#close()
	 */
	@Override
	public void close() throws Exception {
		if (this.writer != null) {
			LOG.debug("Optimizing Index");
			// The writer must be closed before cleanup, which needs the write lock for its
			// deletions.
			this.writer.optimize();
			LOG.debug("Closing Index");
			this.writer.close();
			this.writer = null;
		}
		LOG.debug("Cleaning Index");
		cleanup();
		if (this.reader != null) {
			this.reader.close();
			this.reader = null;
		}
		final Directory dir =  FSDirectory.open(this.indexLocation);
		// A fresh read-only reader, so the count reflects the deletions made by cleanup.
		final IndexReader reader = IndexReader.open(dir, true);
		
		try {
			this.numDocs = reader.numDocs();
		} finally {
			reader.close();
		}

		final SimpleDateFormat formatter = new SimpleDateFormat();
		LOG.debug("Index Modified Date: {}", formatter.format(new Date(IndexReader.lastModified(dir))));
		LOG.debug("{} documents added", this.documentsAdded);
		LOG.debug("Geometry updated {}, not found {}, duplicate {}", this.geometryUpdated, this.geometryNotFound, this.geometryDuplicate);
		LOG.debug("Display updated {}, not found {}, duplicate {}", this.displayUpdated, this.displayNotFound, this.displayDuplicate);
		LOG.debug("Keyword updated {}, not found {}, duplicate {}", this.keywordUpdated, this.keywordNotFound, this.keywordDuplicate);
		LOG.debug("Sort updated {}, not found {}, duplicate {}", this.sortUpdated, this.sortNotFound, this.sortDuplicate);
		LOG.debug("Deleted {}", this.deleted);
	}

	/**
	 * @see com.norbero.search.indexer.DocumentWriter#commit()
	 */
	@Override
	public void commit() throws Exception {
		if (this.writer != null) {
			this.writer.commit();
			// Dropping the reader makes the next checkReader open one that sees this commit.
			// Without a writer, nothing happens.
			if (this.reader != null) {
				this.reader.close();
				this.reader = null;
			}
		}
	}

	/**
	 * Get the number of documents in the index.
	 * 
	 * @return The number of documents in the index.
	 */
	@Override
	public int getNumDocs() {
		return this.numDocs;
	}

	/**
	 * Create a new document reader if it doesn't exist.
	 * @throws Exception on error
	 */
	void checkReader() throws Exception {
		if (this.reader == null) {
			final Directory dir =  FSDirectory.open(this.indexLocation);
			// Read-only, and reused until commit, cleanup or abort closes it.
			this.reader = IndexReader.open(dir, true);
		}
	}
}
