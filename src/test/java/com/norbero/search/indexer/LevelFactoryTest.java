/*
 * Checks that LevelFactory turns a template into a transformer from a row of named values to one
 * string, and that transformers are shared per template text.
 */
package com.norbero.search.indexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class LevelFactoryTest {

    private static Map<String, String> row() {
        Map<String, String> row = new LinkedHashMap<String, String>();
        row.put("NUM", " 12 ");
        row.put("STREET", "Main St");
        return row;
    }

    @Test
    public void blankTemplatesGiveNothing() {
        assertEquals("", LevelFactory.create(null).transform(row()));
        assertEquals("", LevelFactory.create("  ").transform(row()));
        // Null and the empty template give the same instance, so both are handled as one blank
        // case.
        assertSame(LevelFactory.create(""), LevelFactory.create(null));
    }

    @Test
    public void allJoinsEveryTrimmedValue() {
        // "ALL" is matched after trimming, and it writes each trimmed value followed by a space in
        // the map's insertion order, hence the trailing space.
        assertEquals("12 Main St ", LevelFactory.create(" ALL ").transform(row()));
    }

    @Test
    public void templatesReplaceEveryNamedValue() {
        assertEquals("12 Main St (12)", LevelFactory.create("${NUM} ${STREET} (${NUM})").transform(row()));
        // A name absent from the row (TOWN) becomes the empty string, which leaves ", ".
        assertEquals("Main St, ", LevelFactory.create("${STREET}, ${TOWN}").transform(row()));
        assertSame(LevelFactory.create("${NUM}"), LevelFactory.create("${NUM}"));
    }
}
