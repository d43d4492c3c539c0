package com.norbero.search.indexer.internal;

import com.norbero.search.indexer.KeywordFilter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The StreetNumberKeywordFilter will build keywords for houses names/numbers etc. attempting to turn a single
 * keyword into as many keywords as possible. At this two formats of numbers are supported. The first is used to
 * define houses (commonly) or flats (less commonly). This is the format <NUMBER>/<NUMBER> and each NUMBER might
 * have an additional character at the end of the number (e.g. 22b/15) to distinguish between different parts of
 * buildings.
 * The second format is used to define a range of houses/flats (it isn't used to define buildings although this
 * too is possible). For now I am only expecting that to be used to define streets. The format here is
 * <NUMBER>-<NUMBER>.
 * For the first a set of words is built with different combinations of the numbers and optional letters. For the
 * second, each number delimited by - is extracted as a single keyword.
 * It is possible to have both formats as follows <NUMBER><LETTER>/<NUMBER>-<NUMBER> if the number/number based on
 * the first format represents buildings and the range of numbers (at the buildings) represents flats. In this
 * case all collections of buildings and sub-units are added.
 * The filter builds all these additional keywords into the passed in string.
 */
public class StreetNumberKeywordFilter implements KeywordFilter {

    /** The filter we are chaining to. This filter can be null which is why it is important to check for null. */
    private final KeywordFilter chain;

    /**
     * The patterns are compiled once per instance and reused; a new Matcher is created for each
     * word.
     */
    private Pattern unitsPattern;
    private Pattern subPattern;
    private Pattern rangePattern;
    private Pattern unitsRangePattern;

    /**
     * Constructor.
     *
     * @param chain The filter we are chaining too.
     */
    public StreetNumberKeywordFilter(final KeywordFilter chain) {
        this.chain = chain;
        // Each number is 1 to 4 digits with at most one trailing letter. matches() needs the whole
        // word to fit, so "12345/1" is not a unit number.
        unitsPattern = Pattern.compile("((\\d{1,4})[a-zA-Z]?)/((\\d{1,4})[a-zA-Z]?)");
        subPattern = Pattern.compile("(\\d{1,4})[a-zA-Z]");
        rangePattern = Pattern.compile("(\\d{1,4})-(\\d{1,4})");
        unitsRangePattern = Pattern.compile("(\\d{1,4})([a-zA-Z]?)/(\\d{1,4})-(\\d{1,4})");
    }

    /*
     * (non-Javadoc)
     *
     * @see com.norbero.search.indexer.KeywordFilter#filter(java.lang.String)
     */
    @Override
    public String filter(String words) {
        // The chained filter runs first, so expansions are computed from its output rather than
        // from the raw input.
        if (chain != null)
            words = chain.filter(words);
        // The original text is kept in full, and expansions are appended after it, each preceded
        // by a space.
        StringBuilder sb = new StringBuilder(words);
        // Splitting is on single spaces, so repeated spaces give empty items, which match no
        // pattern.
        String items[] = words.split(" ");
        for (int i = 0; i < items.length; i++) {
            String syn = expand(items[i]);
            if (syn != null) {
                sb.append(' ').append(syn);
            }
        }
        return sb.toString();
    }

    /**
     * Patterns are tried in order and the first whole-word match wins. Returns null when the word
     * adds nothing.
     */
    private String expand(final String word) {
        // Is this a unit number
        Matcher matcher = unitsPattern.matcher(word);
        if (matcher.matches()) {
            String au = matcher.group(1);
            String a = matcher.group(2);
            String bu = matcher.group(3);
            String b = matcher.group(4);
            // Groups 3 and 4 differ only when the second number has a letter. For example, 22a/3b
            // yields "22/3b 22/3 3b 3", 22/3b yields "22/3 3b 3", 22a/2 yields "22/2 2", and 22/2
            // yields "2".
            if (bu.equals(b)) { // second part has no letter (e.g. 22/2 or 22a/2)
                if (au.equals(a)) { // 22/2
                    return b; // 2
                } else { // 22a/2
                    return a + "/" + b + " " + b;
                }
            } else { // second part has a letter (e.g. 22/3b or 22a/3b)
                if (au.equals(a)) { // 22/3b
                    return a + "/" + b + " " +bu+ " " + b;
                } else { // 22a/3b
                    return a + "/" + bu + " "+ a + "/" +b + " "+bu+ " " + b;
                }
            }
        }

        // Is this just a letter and number - both need to be searched as keywords
        matcher = subPattern.matcher(word);
        if (matcher.matches()) {
            return matcher.group(1);
        }

        // Is this a range of houses for a street search
        matcher = rangePattern.matcher(word);
        // For example, 12-15 yields "12 15 13 14": both ends first, then the numbers between. A
        // start not below the end yields nothing.
        if (matcher.matches()) {
            String start = matcher.group(1);
            String end = matcher.group(2);
            try {
                int s = Integer.parseInt(start);
                int e = Integer.parseInt(end);
                if (s < e) {
                    StringBuilder sb = new StringBuilder(start).append(' ').append(end);
                    // Range size is bounded only by the four-digit limit, so 1-9999 appends nearly
                    // ten thousand tokens.
                    for (int i = s + 1; i < e; i++)
                        sb.append(' ').append(Integer.toString(i));
                    return sb.toString();
                }
                return null;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        // The building units with flats.
        matcher = unitsRangePattern.matcher(word);
        // "5/1-3" fails the whole-word range pattern above and is handled here. For example,
        // 5a/1-3 yields "5/1-3 5a/1 5a/3 5a/2 1-3 5/1 5/3 5/2 1 3 2". Without a letter, 5/1-3
        // yields "1-3 5/1 5/3 5/2 1 3 2". If start is not below end, the word falls through to
        // null.
        if (matcher.matches()) {
            String unit = matcher.group(1); // Building number
            String suffix = matcher.group(2); // Building letter
            String start = matcher.group(3); // Sub-unit start
            String end = matcher.group(4); // Sub-unit end
            int s = Integer.parseInt(start);
            int e = Integer.parseInt(end);
            if (s < e) {
                StringBuilder sb = new StringBuilder();
                if (suffix.length() > 0) {
                    sb.append(unit).append('/').append(start).append('-').append(end);
                    sb.append(' ').append(unit).append(suffix).append('/').append(start);
                    sb.append(' ').append(unit).append(suffix).append('/').append(end);
                    for (int i = s + 1; i < e; i++) {
                        sb.append(' ').append(unit).append(suffix).append('/').append(Integer.toString(i));
                    }
                    // This space separates the lettered block from the plain block that follows.
                    sb.append(' ');
                }
                sb.append(start).append('-').append(end);
                sb.append(' ').append(unit).append('/').append(start);
                sb.append(' ').append(unit).append('/').append(end);
                for (int i = s + 1; i < e; i++) {
                    sb.append(' ').append(unit).append('/').append(Integer.toString(i));
                }
                sb.append(' ').append(start).append(' ').append(end);
                for (int i = s + 1; i < e; i++) {
                    sb.append(' ').append(Integer.toString(i));
                }
                return sb.toString();
            }
        }

        return null;
    }

}
