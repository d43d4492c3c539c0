// Stand-in for GeoTools (org.geotools), which is not served here: only the members the index bundle and the stand-in engine use.
package org.geotools.factory;

public final class GeoTools {
	private static final Hints DEFAULT_HINTS = new Hints();

	private GeoTools() {
	}

	public static Hints getDefaultHints() {
		return DEFAULT_HINTS;
	}
}
