/*
 * Builds the parcels index with IndexBuilder over the CSV-backed spatial engine provided by the
 * IndexHarness rule, then searches it and compares the envelope and centroid text stored for each
 * parcel. The tests vary how the engine, type name and key are found, either from the entity's
 * mapping or written in the definition. Other tests apply a filter, rebuild only the geometry, and
 * name a key column that does not exist. build writes the definition under pid.parcels before each
 * build, so every test sets its own.
 */
package com.norbero.search.indexer.internal.spatial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbero.search.indexer.SearchResult;
import com.norbero.search.indexer.internal.IndexBuildType;
import com.norbero.search.indexer.internal.IndexBuilder;
import com.norbero.search.indexer.internal.IndexHarness;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

/** Spatial entities read through the spatial engine's mapping and data store, by IndexBuilder. */
public class SpatialJobsTest {

    /**
     * Left without a closing brace so each test can append extra keys; build adds the brace. The
     * entity parcel differs from the id parcels.
     */
    private static final String PARCELS = "{id:'parcels', entity:'parcel', crs:'EPSG:27700',"
            + " display:{datadefinition:'parcel', level1:'${NAME}', level2:'${USE}'},"
            + " keywords:{datadefinition:'parcel', level1:'${NAME} ${PARCEL_ID}'}";

    @Rule
    public IndexHarness h = new IndexHarness();

    /**
     * Gives back IndexBuilder.build's boolean; the tests expect false when nothing could be built.
     */
    private boolean build(String extra, IndexBuildType type) throws Exception {
        h.configure("pid.parcels", PARCELS + extra + "}");
        return new IndexBuilder(h.context, h.index("parcels"), type, false, false).build();
    }

    private Map<String, SearchResult> results() throws Exception {
        Map<String, SearchResult> byId = new HashMap<String, SearchResult>();
        // Runs the query p1 OR p2 over the parcels index for the first ten hits. The hits are
        // keyed by id, so two hits with the same id would collapse into one.
        List<SearchResult> results = h.search.search(new String[] {"parcels"}, "p1 OR p2", 0, 10).getResults();
        for (SearchResult result : results) {
            byId.put(result.getId(), result);
        }
        return byId;
    }

    private void assertParcels() throws Exception {
        Map<String, SearchResult> results = results();
        assertEquals(2, results.size());
        // An envelope of 0..4 by 0..2 gives the centroid (2, 1) asserted next.
        assertEquals("{crs: \"EPSG:27700\", minx:0.0, miny:0.0, maxx:4.0, maxy:2.0}", results.get("P1").getEnvelope());
        assertEquals("{crs: \"EPSG:27700\", x:2.0, y:1.0}", results.get("P1").getCentroid());
        // The envelope 10..22 matches two equal 2 by 2 parts at x 10..12 and 20..22, whose centres
        // 11 and 21 average to the centroid x of 16.
        assertEquals("{crs: \"EPSG:27700\", minx:10.0, miny:0.0, maxx:22.0, maxy:2.0}", results.get("P2").getEnvelope());
        assertEquals("{crs: \"EPSG:27700\", x:16.0, y:1.0}", results.get("P2").getCentroid());
        assertEquals("Mill Field", results.get("P2").getDisplay1());
    }

    @Test
    public void everyMappingOfTheEntityIsReadWhenNoTypeIsGiven() throws Exception {
        // With no spatialengine, typename or key given, all three come from the mappings of entity
        // parcel.
        assertTrue(build("", IndexBuildType.ALL));
        assertParcels();
    }

    @Test
    public void aGivenEngineTypeAndKeyAreReadDirectly() throws Exception {
        assertTrue(build(", spatialengine:'csv', typename:'parcel', key:'PARCEL_ID'", IndexBuildType.ALL));
        assertParcels();
    }

    @Test
    public void missingPartsComeFromTheMapping() throws Exception {
        // Only key is given, so the engine and type name still come from the mapping.
        assertTrue(build(", key:'PARCEL_ID'", IndexBuildType.ALL));
        assertParcels();
    }

    @Test
    public void aFilterLeavesTheOtherFeaturesOut() throws Exception {
        // The filter keeps only P1, so the index holds a single document.
        assertTrue(build(", filter:\"USE = 'public'\"", IndexBuildType.ALL));
        assertEquals(1, h.index("parcels").getNumDocs());
        assertEquals("P1", results().keySet().iterator().next());
        // The file is rewritten so P2 has two private polygons and one public point. Filtering on
        // private must merge the two polygons and leave out the point at (90, 9), which would
        // otherwise stretch the envelope.
        h.write("parcel.csv", "PARCEL_ID,NAME,USE,WKT", "P1,Castle Park,public,\"POLYGON ((0 0, 4 0, 4 2, 0 2, 0 0))\"",
                "P2,Mill Field,private,\"POLYGON ((10 0, 12 0, 12 2, 10 2, 10 0))\"",
                "P2,Mill Field,private,\"POLYGON ((20 0, 22 0, 22 2, 20 2, 20 0))\"", "P2,Mill Field,public,POINT (90 9)");
        assertTrue(build(", filter:\"USE = 'private'\"", IndexBuildType.ALL));
        assertEquals("{crs: \"EPSG:27700\", minx:10.0, miny:0.0, maxx:22.0, maxy:2.0}", results().get("P2").getEnvelope());
    }

    @Test
    public void geometryUpdatesInPlace() throws Exception {
        assertTrue(build("", IndexBuildType.ALL));
        // P1 becomes a point and P2 loses its second part, so a GEOMETRY build should change only
        // the spatial fields.
        h.write("parcel.csv", "PARCEL_ID,NAME,USE,WKT", "P1,Castle Park,public,POINT (7 8)",
                "P2,Mill Field,private,\"POLYGON ((10 0, 12 0, 12 2, 10 2, 10 0))\"");
        assertTrue(new IndexBuilder(h.context, h.index("parcels"), IndexBuildType.GEOMETRY, false, false).build());
        Map<String, SearchResult> results = results();
        assertEquals("{crs: \"EPSG:27700\", minx:7.0, miny:8.0, maxx:7.0, maxy:8.0}", results.get("P1").getEnvelope());
        // P2's one square, 10..12 by 0..2, has the centroid (11, 1).
        assertEquals("{crs: \"EPSG:27700\", x:11.0, y:1.0}", results.get("P2").getCentroid());
        // The display text from the full build is still there after the geometry-only build.
        assertEquals("Castle Park", results.get("P1").getDisplay1());
        // A file with only a header leaves no features, so the geometry build returns false and
        // must still leave the index unlocked.
        h.write("parcel.csv", "PARCEL_ID,NAME,USE,WKT");
        assertFalse(new IndexBuilder(h.context, h.index("parcels"), IndexBuildType.GEOMETRY, false, false).build());
        assertFalse(h.index("parcels").isLocked());
    }

    @Test
    public void aKeyThatIsNoColumnBuildsNothing() throws Exception {
        // A key that names no column makes the build return false without creating the index.
        assertFalse(build(", key:'NOPE'", IndexBuildType.ALL));
        assertFalse(h.index("parcels").exists());
    }
}
