// Stand-in for GeoTools (org.geotools), which is not served here: only the members the index bundle and the stand-in engine use.
package org.geotools.data;

import org.opengis.filter.Filter;

/** Which features of a type to read: a filter, and the property names to keep (null for all). */
public class DefaultQuery {
	private final String typeName;
	private String[] propertyNames;
	private Filter filter = Filter.INCLUDE;

	public DefaultQuery(final String typeName) {
		this.typeName = typeName;
	}

	public String getTypeName() {
		return this.typeName;
	}

	public String[] getPropertyNames() {
		return this.propertyNames;
	}

	public void setPropertyNames(final String[] propertyNames) {
		this.propertyNames = propertyNames;
	}

	public Filter getFilter() {
		return this.filter;
	}

	public void setFilter(final Filter filter) {
		this.filter = filter == null ? Filter.INCLUDE : filter;
	}
}
