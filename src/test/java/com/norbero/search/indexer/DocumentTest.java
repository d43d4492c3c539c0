/*
 * Checks how Document turns ids, keywords and a JTS geometry into the strings it stores. The two
 * functions passed to its constructor decide the geometry: the first one's result is what the
 * envelope, the centroid and the geometry text are taken from. The second function's result is
 * what the centroid is read from. Each test builds its own Document and parses WKT with a fresh
 * JTS reader.
 */
package com.norbero.search.indexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import org.junit.Test;

public class DocumentTest {

    private static Geometry wkt(String text) throws Exception {
        return new WKTReader().read(text);
    }

    @Test
    public void numericIdsBecomeWholeNumbers() {
        Document doc = new Document(null, null);
        // A double id loses its fraction rather than being rounded: 42.9 gives "42".
        doc.setId(42.9d);
        assertEquals("42", doc.getId());
        doc.setId("A-1");
        assertEquals("A-1", doc.getId());
    }

    @Test
    public void keywordsAtOneLevelAreJoined() {
        Document doc = new Document(null, null);
        doc.addKeyword(0, "main");
        doc.addKeyword(0, "street");
        assertEquals("main street", doc.getKeyword(0));
        // A level with no keywords reads as the empty string, not null.
        assertEquals("", doc.getKeyword(1));
    }

    @Test
    public void envelopeAndCentroidComeFromTheSimplifiedGeometry() throws Exception {
        Document doc = new Document(g -> g.getEnvelope(), g -> g.getCentroid());
        doc.setGeometry(wkt("POLYGON ((0 0, 4 0, 4 2, 2 1, 0 2, 0 0))"));
        // The stored text is the first function's result, the polygon's envelope, in JTS envelope
        // vertex order, so the notch at (2 1) is gone.
        assertEquals("POLYGON ((0 0, 0 2, 4 2, 4 0, 0 0))", doc.getGeometry());
        assertEquals("{minx:0.0, miny:0.0, maxx:4.0, maxy:2.0}", doc.getEnvelope());
        // (2,1) is the centre of the 4 by 2 rectangle; the notched polygon's own centroid would be
        // lower, at y of about 0.78, so the centroid is taken from the first function's output.
        assertEquals("{x:2.0, y:1.0}", doc.getCentroid());
        doc.setCrs("EPSG:27700");
        // Setting a CRS adds a leading quoted crs entry to both strings and leaves the coordinates
        // unchanged.
        assertEquals("{crs: \"EPSG:27700\", minx:0.0, miny:0.0, maxx:4.0, maxy:2.0}", doc.getEnvelope());
        assertEquals("{crs: \"EPSG:27700\", x:2.0, y:1.0}", doc.getCentroid());
    }

    @Test
    public void centroidNeedsAProviderAndAPointResult() throws Exception {
        Geometry square = wkt("POLYGON ((0 0, 2 0, 2 2, 0 2, 0 0))");
        Document noProvider = new Document(null, null);
        noProvider.setGeometry(square);
        assertNull(noProvider.getCentroid());

        Geometry emptyPoint = wkt("POINT EMPTY");
        Document empty = new Document(null, g -> emptyPoint);
        empty.setGeometry(square);
        // An empty point from the centroid function gives null rather than coordinates.
        assertNull(empty.getCentroid());

        Document nonPoint = new Document(null, g -> g);
        nonPoint.setGeometry(square);
        // A non-point result still gives a centroid: the 2 by 2 square itself yields its centre
        // (1,1).
        assertEquals("{x:1.0, y:1.0}", nonPoint.getCentroid());

        Document noGeometry = new Document(null, g -> g);
        assertNull(noGeometry.getEnvelope());
        assertNull(noGeometry.getCentroid());
        // Without a geometry, all three getters give null even though a centroid function is set.
        assertNull(noGeometry.getGeometry());
    }
}
