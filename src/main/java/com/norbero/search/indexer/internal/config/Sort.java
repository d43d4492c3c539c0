package com.norbero.search.indexer.internal.config;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class Sort {

    /** The key identifying the data definition of the data source to access the target fields on. */
    private final String datadefinition;

    /** The field key to use as the sort criteria. */
    private final String value;

    /**
     * Constructor.
     *
     */
    public Sort(final String datadefinition, final String value) {
        // Unlike the other config classes, the constructor is public, so a Sort can be built
        // without JSON. Values are stored unchecked.
        this.datadefinition = datadefinition;
        this.value = value;
    }

    /**
     * @return the datadefinition
     */
    public String getDatadefinition() {
        return datadefinition;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * Create a new instance of a Sort object.
     *
     * @param json The JSON object to extract information from.
     * @return A populated instance of Sort.
     *
     * @throws JSONException Thrown if there is an error parsing the JSON.
     */
    public static Sort create(final JSONObject json) throws JSONException {
        // datadefinition is required; getString throws JSONException when it is missing.
        String datadef = json.getString("datadefinition");
        // The field key is taken from level1, then level, then value, whichever is present first.
        // It is an empty string when none is present.
        String level = json.optString("level1", json.optString("level", json.optString("value", "")));
        return new Sort(datadef, level);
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
