/*
 * Contract for a sink of Document objects: add new documents, update a document's geometry,
 * display, keywords or sort value, and commit, abort or close through separate calls; every method
 * except getNumDocs may throw.
 */
package com.norbero.search.indexer;

public interface DocumentWriter {
	public void add(Document document) throws Exception;
	public void updateGeometry(Document document) throws Exception;
	public void updateDisplay(Document document) throws Exception;
	public void updateKeywords(Document document, boolean removeOld, boolean flush) throws Exception;
	public void updateSort(Document document) throws Exception;
	public void commit() throws Exception;
	public void abort() throws Exception;
	public void close() throws Exception;
	public int getNumDocs();
}
