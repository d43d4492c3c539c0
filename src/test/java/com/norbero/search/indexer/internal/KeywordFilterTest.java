/*
 * Checks the two keyword filters on literal strings. The street number filter keeps the input and
 * appends the shorter forms of unit numbers, lettered numbers and ranges, each once. The synonym
 * builder reads a text file and appends the synonyms of the words it finds.
 */
package com.norbero.search.indexer.internal;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeywordFilterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final StreetNumberKeywordFilter numbers = new StreetNumberKeywordFilter(null);

    @Test
    public void unitNumbersAddTheirParts() {
        // The letters are dropped one at a time from 22a/3b: 22/3b, then 22/3, then the unit alone
        // as 3b and 3.
        assertEquals("22a/3b 22/3b 22/3 3b 3", numbers.filter("22a/3b"));
        assertEquals("22/3b 22/3 3b 3", numbers.filter("22/3b"));
        assertEquals("22a/2 22/2 2", numbers.filter("22a/2"));
        assertEquals("22/2 2", numbers.filter("22/2"));
        // A five-digit building number gains nothing.
        assertEquals("12345/1", numbers.filter("12345/1"));
    }

    @Test
    public void lettersAndRangesAddTheirNumbers() {
        assertEquals("Flat 12a Main St 12", numbers.filter("Flat 12a Main St"));
        // A range adds its two ends first, then the numbers between them.
        assertEquals("12-15 12 15 13 14", numbers.filter("12-15"));
        // A descending range is left as it is.
        assertEquals("15-12", numbers.filter("15-12"));
    }

    @Test
    public void unitsWithRangesAddEveryUnit() {
        // Each unit of 1-3 is added under 5a and under 5, then the range and the bare units, with
        // ends before inner values at each step.
        assertEquals("5a/1-3 5/1-3 5a/1 5a/3 5a/2 1-3 5/1 5/3 5/2 1 3 2", numbers.filter("5a/1-3"));
        assertEquals("5/1-3 1-3 5/1 5/3 5/2 1 3 2", numbers.filter("5/1-3"));
        assertEquals("5/3-1", numbers.filter("5/3-1"));
    }

    @Test
    public void synonymFilesMapBothWaysOrOneWay() throws Exception {
        File file = tmp.newFile("synonyms.txt");
        // The file mixes a comment, a one-way rule, a group, a rule with an empty left side, a
        // lone word, a phrase rule and an upper-case key with spaces around "=".
        Files.write(file.toPath(), Arrays.asList("# road names", "rd=road", "st,street,str", "=ignored", "single",
                "main street=high street", "RD = lane"), StandardCharsets.UTF_8);
        FileSynonymBuilder synonyms = new FileSynonymBuilder(Collections.singletonList(file.getPath()), null);

        // The output holds "lane", not "road": the later "RD = lane" rule wins for rd, which
        // matches case-insensitively.
        assertEquals("2 Station Rd lane", synonyms.filter("2 Station Rd"));
        assertEquals("st street str", synonyms.filter("st"));
        // "street" brings in its group members st and str without repeating itself, then the
        // phrase rule adds "high street".
        assertEquals("main street st str high street", synonyms.filter("main street"));
        // One-way rules do not map back, so "road" gains nothing.
        assertEquals("road", synonyms.filter("road"));
        // Blank input becomes the empty string.
        assertEquals("", synonyms.filter("  "));
    }
}
