// Stand-in for the OpenGIS feature and filter API (org.opengis), which is not served here: only the members in use.
package org.opengis.filter;

/** Tells whether an object, a feature here, passes. */
public interface Filter {
	/** Lets everything pass. */
	Filter INCLUDE = new Filter() {
		@Override
		public boolean evaluate(final Object object) {
			return true;
		}
	};

	boolean evaluate(Object object);
}
