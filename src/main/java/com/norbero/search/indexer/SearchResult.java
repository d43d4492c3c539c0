package com.norbero.search.indexer;

/**
 * One entry of a page of search results. The index is its 1-based position within the page.
 * Envelope and centroid are null for entities without a geometry.
 */
public class SearchResult {
	private final int idx;
	private final String id;
	private final String display1;
	private final String display2;
	private final String entity;
	private final String envelope;
	private final String centroid;

	public SearchResult(int idx, String id, String display1, String display2, String entity, String envelope, String centroid) {
		this.idx = idx;
		this.id = id;
		this.display1 = display1;
		this.display2 = display2;
		this.entity = entity;
		this.envelope = envelope;
		this.centroid = centroid;
	}

	/**
	 * @return the idx
	 */
	public int getIdx() {
		return idx;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the display1
	 */
	public String getDisplay1() {
		return display1;
	}

	/**
	 * @return the display2
	 */
	public String getDisplay2() {
		return display2;
	}

	/**
	 * @return the entity
	 */
	public String getEntity() {
		return entity;
	}

	/**
	 * @return the envelope
	 */
	public String getEnvelope() {
		return envelope;
	}

	/**
	 * @return the centroid
	 */
	public String getCentroid() {
		return centroid;
	}
}
