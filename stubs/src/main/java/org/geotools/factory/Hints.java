// Stand-in for GeoTools (org.geotools), which is not served here: only the members the index bundle and the stand-in engine use.
package org.geotools.factory;

/** Hints to the factory finder; this stand-in has none to give. */
public class Hints {
}
