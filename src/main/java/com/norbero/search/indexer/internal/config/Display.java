package com.norbero.search.indexer.internal.config;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The display configuration.
 */
public class Display {

    /** The key identifying the data definition of the data source to access the target fields on. */
    private final String datadefinition;

    /** The level 1 field key. */
    private final String level1;

    /** The level 2 field key. */
    private final String level2;

    /**
     * Constructor.
     *
     */
    private Display(final String datadefinition, final String level1, final String level2) {
        // The constructor is private, so instances are made only through create.
        this.datadefinition = datadefinition;
        this.level1 = level1;
        this.level2 = level2;
    }

    /**
     * @return the datadefinition
     */
    public String getDatadefinition() {
        return datadefinition;
    }

    /**
     * @return the level1
     */
    public String getLevel1() {
        return level1;
    }

    /**
     * @return the level2
     */
    public String getLevel2() {
        return level2;
    }

    /**
     * Create a new instance.
     *
     * @param json The JSON object to extract information from.
     *
     * @return The populated Display.
     * @throws JSONException Thrown if there is an error reading from the JSON.
     */
    public static Display create(final JSONObject json) throws JSONException {
        // datadefinition and level1 are required, and getString throws JSONException when either
        // is missing. level2 is optional and becomes an empty string, never null.
        String datadef = json.getString("datadefinition");
        String level1 = json.getString("level1");
        String level2 = json.optString("level2", "");
        return new Display(datadef, level1, level2);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The output lists every field by reflection, so new fields appear automatically.
        return ToStringBuilder.reflectionToString(this);
    }

}
