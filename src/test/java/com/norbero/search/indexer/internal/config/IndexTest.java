/*
 * Checks how Index.create turns a JSON definition into an Index: which fields default when absent,
 * which optional fields it reads, which key spelling wins when both are present, and which missing
 * parts make it throw JSONException. Each test starts from MINIMAL and adds, replaces or removes
 * keys before calling Index.create.
 */
package com.norbero.search.indexer.internal.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class IndexTest {

    /**
     * Holds only the required id, display and keywords, each definition with a datadefinition and
     * a level1; org.json accepts the unquoted keys and single-quoted strings.
     */
    private static final String MINIMAL = "{id:'streets', display:{datadefinition:'addr', level1:'${NAME}'}, keywords:{datadefinition:'addr', level1:'${NAME}', level3:'all'}}";

    @Test
    public void minimalDefinitionTakesTheDefaults() throws Exception {
        Index index = Index.create(new JSONObject(MINIMAL));
        assertEquals("streets", index.getId());
        // With no entity key, the entity takes the id's value.
        assertEquals("streets", index.getEntity());
        assertEquals(1.0f, index.getWeight(), 0f);
        assertEquals("", index.getCrs());
        assertTrue(index.getCheck());
        assertNull(index.getSchedule());
        assertNull(index.getSort());
        assertNull(index.getSpatialEngine());
        assertNull(index.getTypeName());
        assertNull(index.getKey());
        assertNull(index.getFilter());
        assertTrue(index.getSynonyms().isEmpty());
        // Levels that are not given read as empty strings, not null.
        assertEquals("", index.getDisplay().getLevel2());
        assertEquals(1, index.getKeywords().size());
        // A single keywords object becomes a list of one, and its levels come back as five strings
        // in level order, so level3 'all' sits at index 2.
        assertEquals(Arrays.asList("${NAME}", "", "all", "", ""), index.getKeywords().get(0).getLevels());
    }

    @Test
    public void optionalFieldsAreRead() throws Exception {
        // Beside the keywords and synonyms, the type name here comes from the table key.
        JSONObject json = new JSONObject(MINIMAL).put("table", "roads")
                .put("sort", new JSONObject("{datadefinition:'addr', level:'${NAME}'}"))
                .put("keywords", new JSONObject("{a:[{datadefinition:'a'}, {datadefinition:'b', level5:'x'}]}").get("a"))
                .put("synonyms", new JSONObject("{s:['one.txt', 'two.txt']}").get("s"));
        Index index = Index.create(json);
        assertEquals("roads", index.getTypeName());
        // A sort with only level, and no level1, takes its value from level.
        assertEquals("${NAME}", index.getSort().getValue());
        assertEquals(2, index.getKeywords().size());
        assertEquals("b", index.getKeywords().get(1).getDatadefinition());
        // level5 is index 4 of the levels list.
        assertEquals("x", index.getKeywords().get(1).getLevels().get(4));
        assertEquals(Arrays.asList("one.txt", "two.txt"), index.getSynonyms());
    }

    @Test
    public void lowercaseKeysWinAndASingleSynonymIsAList() throws Exception {
        // Both spellings of spatialengine and typename are set, and table as well, so the asserts
        // show the lowercase key is read first: t1 wins over t2 and t3.
        JSONObject json = new JSONObject(MINIMAL).put("spatialengine", "a").put("spatialEngine", "b")
                .put("typename", "t1").put("typeName", "t2").put("table", "t3").put("synonyms", "syn.txt")
                .put("sort", new JSONObject("{datadefinition:'d', level1:'L1', level:'L', value:'V'}"));
        Index index = Index.create(json);
        assertEquals("a", index.getSpatialEngine());
        assertEquals("t1", index.getTypeName());
        assertEquals(Arrays.asList("syn.txt"), index.getSynonyms());
        // With level1, level and value all present, the sort takes level1. The next assertion
        // shows value is used when neither level key is there.
        assertEquals("L1", index.getSort().getValue());
        assertEquals("V", Sort.create(new JSONObject("{datadefinition:'d', value:'V'}")).getValue());
    }

    @Test
    public void requiredFieldsAreChecked() throws Exception {
        // Each required key is removed from a fresh copy, so only one part is missing per check.
        for (String missing : new String[] {"id", "display", "keywords"}) {
            JSONObject json = new JSONObject(MINIMAL);
            json.remove(missing);
            assertRejected(json);
        }
        // A display with a datadefinition but no level1 is rejected.
        assertRejected(new JSONObject(MINIMAL).put("display", new JSONObject("{datadefinition:'addr'}")));
        // Keywords and sort definitions without a datadefinition are rejected.
        assertRejected(new JSONObject(MINIMAL).put("keywords", new JSONObject("{level1:'x'}")));
        assertRejected(new JSONObject(MINIMAL).put("sort", new JSONObject("{level1:'x'}")));
    }

    /**
     * Passes only when Index.create throws JSONException. Any other exception escapes and errors
     * the test, and an accepted definition fails it with the JSON in the message.
     */
    private static void assertRejected(JSONObject json) {
        try {
            Index.create(json);
            fail("accepted " + json);
        } catch (JSONException expected) {
            // the definition is incomplete
        }
    }
}
