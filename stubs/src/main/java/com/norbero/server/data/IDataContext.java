// Stand-in for the platform's data API (com.norbero.server.data), which cannot be had here.
package com.norbero.server.data;

import java.util.Collection;

/** What a caller asks of a data definition. */
public interface IDataContext {
	enum SortDirection { }

	String[] getAttributes();
	String[] getFilterAttribute();
	String[] getFilterValue();
	Collection<String> getIds();
	int getRowCount();
	String[] getSortAttribute();
	SortDirection[] getSortDirection();
	int getStartRow();
	boolean includeKey();
}
