package com.norbero.search.indexer.internal.config;

import com.norbero.search.indexer.internal.Activator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One keyword source: a data definition plus exactly five level field keys.
 */
public class Keywords {

    /** The key identifying the data definition of the data source to access the target fields on. */
    private final String datadefinition;

    /** A list of five keyword field keys (empty where not set) to use as a keyword. */
    private final List<String> levels;

    /**
     * Constructor.
     *
     */
    private Keywords(final String datadefinition, final List<String> levels) {
        this.datadefinition = datadefinition;
        this.levels = levels;
    }

    /**
     * @return the datadefinition
     */
    public String getDatadefinition() {
        return datadefinition;
    }

    /**
     * @return the levels
     */
    public List<String> getLevels() {
        return levels;
    }

    /**
     * Create a new instance of a Keywords object.
     *
     * @param json The JSON object to extract information from.
     * @return A populated instance of Keywords.
     *
     * @throws JSONException Thrown if there is an error parsing the JSON.
     */
    public static Keywords create(final JSONObject json) throws JSONException {
        // datadefinition is required; getString throws JSONException when it is missing.
        String datadef = json.getString("datadefinition");

        List<String> levels = new ArrayList<String>();
        // There are always exactly five entries, level1 to level5 in order, with missing ones
        // stored as empty strings so positions stay fixed. Keys above level5 are ignored.
        for (int i = 1; i <= Activator.KEYWORD_LENGTH; i++) {
            String level = json.optString("level" + i, "");
            levels.add(level);
        }

        return new Keywords(datadef, levels);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

}
