package com.norbero.search.indexer.internal;

/**
 * Selects which parts of an index a build writes. ALL covers every part.
 */
public enum IndexBuildType
{
	/*
	 * All
	 */
	ALL,
	
	/*
	 * Geometry
	 */
	GEOMETRY,
	
	/*
	 * Display
	 */
	DISPLAY,
	
	/*
	 * Keywords
	 */
	KEYWORD,
	
	/*
	 * Sort
	 */
	SORT;
}
