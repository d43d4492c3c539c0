/*
 * Drives the console commands through the harness's interpreter, against the factory, commands and
 * search service that the harness wires. Before each test both definitions are registered but not
 * built. buildAll queues a build of every index and polls until 5 addresses and 2 aliases are
 * indexed. The status listing is matched with regular expressions against its columns, which are
 * position, id, entity, document count, lock flag and build date.
 */
package com.norbero.search.indexer.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;

import org.apache.lucene.search.Similarity;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.Lock;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.osgi.service.cm.ConfigurationException;

/** The console jobs, on the bundle's factory, commands and search service over CSV data definitions. */
public class IndexJobsTest {

    @Rule
    public IndexHarness h = new IndexHarness();

    @Before
    public void configure() throws Exception {
        h.configure("pid.addresses", IndexHarness.ADDRESSES);
        h.configure("pid.aliases", IndexHarness.ALIASES);
    }

    private void buildAll() throws Exception {
        // Without an argument, ib queues a build of every index.
        h.console("ib");
        IndexHarness.await(() -> h.index("addresses").getNumDocs() == 5 && h.index("aliases").getNumDocs() == 2);
    }

    @Test
    public void configurationAddsChangesAndRemovesIndexes() throws Exception {
        // Unbuilt indexes show N/A where the count would be, and positions follow configuration
        // order.
        assertTrue(h.console("is").matches("(?s).*0 +addresses +address +N/A.*\n1 +aliases +alias +N/A.*"));
        h.configure("pid.aliases", IndexHarness.ALIASES.replace("entity:'alias'", "entity:'building'"));
        // Reconfiguring an existing pid replaces that index's definition in place and keeps its
        // id.
        assertTrue(h.console("is").contains("aliases    building"));
        h.factory.deleted("pid.aliases");
        assertFalse(h.console("is").contains("aliases"));
        // With two providers the body runs twice, and the second configure of the same pid
        // replaces rather than adds.
        for (IndexProvider provider : h.factory.getIndexProviders()) { // a configuration arrives while a reader iterates
            h.configure("pid.more", IndexHarness.ALIASES.replace("id:'aliases'", "id:'more'"));
        }
        h.factory.deleted("pid.more");
        try {
            // Truncated JSON is refused with a ConfigurationException naming the json property, so
            // only addresses remains.
            h.configure("pid.bad", "{id:'bad', display:");
            fail("bad JSON accepted");
        } catch (ConfigurationException expected) {
            assertEquals("json", expected.getProperty());
        }
        assertEquals(1, h.factory.getIndexProviders().size());
    }

    @Test
    public void buildListsCountsAndDates() throws Exception {
        buildAll();
        String is = h.console("is");
        assertTrue(is, is.matches("(?s).*0 +addresses +address +5 +false +\\d+/\\d+/\\d+.*"));
        assertTrue(is, is.matches("(?s).*1 +aliases +alias +2 +false +\\d+/\\d+/\\d+.*"));
    }

    @Test
    public void testSearchPrintsDisplaysKeywordsAndSort() throws Exception {
        buildAll();
        // The arguments are the query, the entity and "5".
        String out = h.console("it", "station road", "address", "5");
        // "Rd" adds "road" from the synonyms file. "1-5" adds 1 and 5, then the inner 2, 3 and 4.
        // The sort key puts the street before the number.
        assertTrue(out, out.contains("Id: 1002\nDisplay 1: 1-5 Station Rd\nDisplay 2: Bristol\n"
                + "Keyword 1: 1-5 Station Rd road 1 5 2 3 4\nKeyword 2: Bristol\nSort: Station Rd 1-5\n"));
        out = h.console("it", "church street 2");
        // With no entity, "church street 2" still finds 1005, because 5a/1-3 expands to unit 2.
        assertTrue(out, out.contains("Entity: address\nId: 1005\n"));
    }

    @Test
    public void inPlaceUpdatesFollowTheEditedData() throws Exception {
        // weight:2 is set so that the norm check at the end can see it.
        h.configure("pid.addresses", IndexHarness.ADDRESSES.replace("sort:", "weight:2, sort:"));
        buildAll();
        // Only row 1003 changes, from 7 Station Lane to 9 Quay Lane.
        h.write("address.csv", "UPRN,NUMBER,STREET,TOWN", "1001,12a/3,High St,Bristol", "1002,1-5,Station Rd,Bristol",
                "1003,9,Quay Lane,Bath", "1004,22b,Mill Lane,Bath", "1005,5a/1-3,Church Street,Bristol");
        // Three in-place jobs are queued on addresses; afterwards the display, the keywords and
        // the sort must all follow the edited row.
        h.console("ik", "addresses");
        h.console("id", "addresses");
        h.console("io", "addresses");
        IndexHarness.await(() -> h.console("it", "quay", "address").contains("Sort: Quay Lane 9"));
        String out = h.console("it", "quay", "address");
        assertTrue(out, out.contains("Display 1: 9 Quay Lane\n"));
        // Keyword 1 still ends with Station House, taken from the alias row that shares UPRN 1003.
        assertTrue(out, out.contains("Keyword 1: 9 Quay Lane Station House\n"));
        assertTrue(out, out.contains("Sort: Quay Lane 9\n"));
        // The first document's norm for keywords_2 decodes to exactly the configured weight of 2.
        assertEquals(2f, Similarity.decodeNorm(h.index("addresses").getIndexSearcher().getIndexReader().norms("keywords_2")[0]), 0f);
    }

    @Test
    public void heldLockShowsAndRemoveDeletesTheFiles() throws Exception {
        buildAll();
        Lock lock = FSDirectory.open(h.index("addresses").getLocation()).makeLock("write.lock");
        assertTrue(lock.obtain());
        // A write.lock held from outside turns the lock column to true.
        assertTrue(h.console("is").matches("(?s).*addresses +address +5 +true.*"));
        lock.release();
        // The listing may take a moment to show false again, hence the polling.
        IndexHarness.await(() -> h.console("is").matches("(?s).*addresses +address +5 +false.*"));

        h.console("ir", "aliases");
        IndexHarness.await(() -> !new File(h.indexes, "aliases").exists());
        // Removing deletes the folder but keeps the provider, so every column returns to N/A.
        assertTrue(h.console("is").matches("(?s).*1 +aliases +alias +N/A +N/A +N/A.*"));
    }

    @Test
    public void scheduleRebuildsWithItsCheck() throws Exception {
        buildAll();
        // A schedule with check:false registers exactly one entry with the cron double.
        h.configure("pid.addresses", IndexHarness.ADDRESSES.replace("sort:", "schedule:'0 3 * * *', check:false, sort:"));
        assertEquals(1, h.schedules.size());
        // Shrinking the data from five rows to one gets through only because check is false.
        h.write("address.csv", "UPRN,NUMBER,STREET,TOWN", "1001,12a/3,High St,Bristol");
        Serializable payload = h.schedules.keySet().iterator().next();
        // Fires the job as the cron service would.
        h.schedules.get(payload).doReact(payload);
        IndexHarness.await(() -> h.index("addresses").getNumDocs() == 1);

        h.configure("pid.addresses", IndexHarness.ADDRESSES);
        // Reconfiguring without a schedule removes the cron entry.
        assertEquals(Collections.emptyMap(), h.schedules);
    }

    @Test
    public void mistakesArePrinted() throws Exception {
        // A command on an unknown index prints an error instead of throwing.
        assertTrue(h.console("ib", "nosuch").startsWith("\nError processing command: "));
        assertEquals("it requires at least a search query or entity id\n", h.console("it"));
    }
}
