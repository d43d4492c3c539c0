// Stand-in for the OpenGIS feature and filter API (org.opengis), which is not served here: only the members in use.
package org.opengis.filter;

import org.opengis.filter.expression.Expression;
import org.opengis.filter.expression.PropertyName;

public interface FilterFactory2 {
	PropertyName property(String name);

	Expression literal(Object value);

	/** Passes when both expressions give equal values, compared by their text. */
	Filter equals(Expression expression1, Expression expression2);

	Filter and(Filter filter1, Filter filter2);
}
