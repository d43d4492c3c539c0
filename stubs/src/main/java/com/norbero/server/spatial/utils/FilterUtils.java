// Stand-in for the platform's spatial utilities (com.norbero.server.spatial.utils), which cannot be had here.
package com.norbero.server.spatial.utils;

import com.norbero.server.spatial.ISpatialMapping;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.geotools.factory.CommonFactoryFinder;
import org.geotools.factory.GeoTools;
import org.opengis.filter.Filter;
import org.opengis.filter.FilterFactory2;

/** Reads filters written as NAME = 'value' comparisons joined by AND (a value may also be unquoted). */
public final class FilterUtils {
	private static final Pattern COMPARISON = Pattern.compile("\\s*(\\w+)\\s*=\\s*(?:'([^']*)'|([^\\s']+))\\s*");

	private FilterUtils() {
	}

	/** The filter the text gives, or null for null text. */
	public static Filter getFilter(final String text) {
		if (text == null) {
			return null;
		}
		final FilterFactory2 ff = CommonFactoryFinder.getFilterFactory2(GeoTools.getDefaultHints());
		Filter filter = Filter.INCLUDE;
		for (final String part : text.split("(?i)\\s+AND\\s+")) {
			final Matcher m = COMPARISON.matcher(part);
			if (!m.matches()) {
				throw new IllegalArgumentException("Unable to read filter: " + text);
			}
			final Filter comparison = ff.equals(ff.property(m.group(1)), ff.literal(m.group(2) != null ? m.group(2) : m.group(3)));
			filter = filter == Filter.INCLUDE ? comparison : ff.and(filter, comparison);
		}
		return filter;
	}

	/** The filter as given: the mappings here have no filter of their own to add. */
	public static Filter and(final Filter filter, final ISpatialMapping mapping) {
		return filter;
	}
}
