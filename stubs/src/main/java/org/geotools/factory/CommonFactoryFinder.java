// Stand-in for GeoTools (org.geotools), which is not served here: only the members the index bundle and the stand-in engine use.
package org.geotools.factory;

import java.util.Objects;

import org.opengis.feature.Feature;
import org.opengis.feature.Property;
import org.opengis.filter.Filter;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.expression.Expression;
import org.opengis.filter.expression.PropertyName;

public final class CommonFactoryFinder {
	private static final FilterFactory2 FILTER_FACTORY = new FilterFactory2() {
		@Override
		public PropertyName property(final String name) {
			return new PropertyName() {
				@Override
				public Object evaluate(final Object object) {
					final Property property = object instanceof Feature ? ((Feature) object).getProperty(name) : null;
					return property == null ? null : property.getValue();
				}
			};
		}

		@Override
		public Expression literal(final Object value) {
			return new Expression() {
				@Override
				public Object evaluate(final Object object) {
					return value;
				}
			};
		}

		@Override
		public Filter equals(final Expression expression1, final Expression expression2) {
			return new Filter() {
				@Override
				public boolean evaluate(final Object object) {
					final Object value1 = expression1.evaluate(object);
					final Object value2 = expression2.evaluate(object);
					// Compares by text only, unlike GeoTools, which first converts both values to
					// a common type.
					return value1 != null && value2 != null && Objects.equals(value1.toString(), value2.toString());
				}
			};
		}

		@Override
		public Filter and(final Filter filter1, final Filter filter2) {
			return new Filter() {
				@Override
				public boolean evaluate(final Object object) {
					return filter1.evaluate(object) && filter2.evaluate(object);
				}
			};
		}
	};

	private CommonFactoryFinder() {
	}

	/**
	 * Ignores the hints, unlike GeoTools, which uses them to choose a factory.
	 */
	public static FilterFactory2 getFilterFactory2(final Hints hints) {
		return FILTER_FACTORY;
	}
}
