/*
 * Builds both indexes synchronously before each test and checks the rules that decide when a build
 * succeeds and how a search falls back. Every build uses IndexBuildType.ALL with the third flag
 * true, except the in-place case, which asks for KEYWORD on an index that was never built. The
 * check flag switches the guard against large changes. The search tests rely on the harness data:
 * 1003 is 7 Station Lane and has the alias Station House.
 */
package com.norbero.search.indexer.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.Lock;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** The branches that builds and searches rest on. */
public class IndexRulesTest {

    @Rule
    public IndexHarness h = new IndexHarness();

    @Before
    public void build() throws Exception {
        h.configure("pid.addresses", IndexHarness.ADDRESSES);
        h.configure("pid.aliases", IndexHarness.ALIASES);
        assertTrue(builder("addresses", true).build());
        assertTrue(builder("aliases", true).build());
    }

    private IndexBuilder builder(String id, boolean check) {
        // check turns on the guard that refuses a rebuild which changes too much of the index.
        return new IndexBuilder(h.context, h.index(id), IndexBuildType.ALL, true, check);
    }

    @Test
    public void aChangeOfMoreThanAFifthIsNotReplacedUnlessUnchecked() throws Exception {
        h.write("address.csv", "UPRN,NUMBER,STREET,TOWN", "1001,12a/3,High St,Bristol", "1002,1-5,Station Rd,Bristol",
                "1003,7,Station Lane,Bath", "1004,22b,Mill Lane,Bath", "1005,5a/1-3,Church Street,Bristol", "1006,1,New Road,Bath");
        // One added row to five is a change of a fifth, and the checked build accepts it, giving
        // 6.
        assertTrue(builder("addresses", true).build());
        assertEquals(6, h.index("addresses").getNumDocs());
        h.write("address.csv", "UPRN,NUMBER,STREET,TOWN", "1001,12a/3,High St,Bristol", "1002,1-5,Station Rd,Bristol",
                "1003,7,Station Lane,Bath", "1004,22b,Mill Lane,Bath");
        // Two removed rows out of six is a third, so the checked build returns false and the index
        // keeps 6.
        assertFalse(builder("addresses", true).build());
        assertEquals(6, h.index("addresses").getNumDocs());
        // Unchecked, the same data replaces the index, giving 4.
        assertTrue(builder("addresses", false).build());
        assertEquals(4, h.index("addresses").getNumDocs());
    }

    @Test
    public void aLockedIndexIsRefused() throws Exception {
        Lock lock = FSDirectory.open(h.index("aliases").getLocation()).makeLock("write.lock");
        assertTrue(lock.obtain());
        try {
            h.write("alias.csv", "UPRN,ALIAS", "1001,Old Post Office", "1003,Station House", "1004,Mill House");
            // A held write lock makes the build fail and leaves the two indexed aliases as they
            // were.
            assertFalse(builder("aliases", false).build());
            assertEquals(2, h.index("aliases").getNumDocs());
        } finally {
            lock.release();
        }
    }

    @Test
    public void anInPlaceUpdateOfAnUnbuiltIndexFails() throws Exception {
        h.configure("pid.fresh", IndexHarness.ALIASES.replace("id:'aliases'", "id:'fresh'"));
        // A KEYWORD build of an index that was never built returns false and creates nothing.
        assertFalse(new IndexBuilder(h.context, h.index("fresh"), IndexBuildType.KEYWORD, false, false).build());
        assertFalse(h.index("fresh").exists());
    }

    @Test
    public void searchesFallBackToWildcardsThenFuzzyTerms() throws Exception {
        // "Stat" matches as a prefix and "Stasion" as a fuzzy term, while "Quay" has no close
        // term. Parentheses still allow the fallback, but a quoted phrase does not.
        assertEquals(Arrays.asList("1003"), h.ids("Stat 7", "address"));
        assertEquals(Arrays.asList("1003"), h.ids("Stasion 7", "address"));
        assertEquals(Collections.emptyList(), h.ids("Quay 7", "address"));
        assertEquals(Arrays.asList("1003"), h.ids("(Stasion 7)", "address"));
        assertEquals(Collections.emptyList(), h.ids("\"Stasion Lane\"", "address"));
    }

    @Test
    public void sortedIndexesAreSearchedBeforeUnsortedOnes() throws Exception {
        // Address results follow their sort keys: "Station Lane 7" comes before "Station Rd 1-5".
        assertEquals(Arrays.asList("1003", "1002"), h.ids("station"));
        // The alias match carries the UPRN of its row, 1003.
        assertEquals(Arrays.asList("1003"), h.ids("station", "alias"));
    }
}
