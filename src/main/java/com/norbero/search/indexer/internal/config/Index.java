package com.norbero.search.indexer.internal.config;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to hold a single index definition. The values are extracted from JSON.
 */
public class Index {

    /** The ID of the index. */
    private final String id;

    /** The name of the entity being indexed. */
    private final String entity;

    /** The display configuration for the index entries. */
    private final Display display;

    /** The keyword configuration for the index entries. */
    private final List<Keywords> keywords;

    /** A list of synonyms strings. */
    private final List<String> synonyms;

    /** The boost value for this index. */
    private final float weight;

    /** The schedule to build/rebuild the index. */
    private final String schedule;

    /** The sorting configuration for the index entries. */
    private final Sort sort;

    /** The CRS to use to represent the spatial data. */
    private final String crs;

    /** The name of the spatial engine, if any. */
    private final String spatialEngine;

    /** The typename that identifies this index within the spatial engine. */
    private final String typeName;

    /** The primary key attribute. */
    private final String key;

    /** The filter to apply when requesting the spatial data. */
    private final String filter;

    /** This is set to false if the index shouldn't be checked before loaded. */
    private final boolean check;

    /**
     * Constructor.
     *
     * @param id The ID of the index.
     * @param entity The name of the entity being indexed.
     */
    private Index(final String id, final String entity, final Display display, final List<Keywords> keywords, final List<String> synonyms, final float boost,
            final String schedule, final Sort sort, final String crs, final String spatialEngine, final String typeName, final String key,
            final String filter, final boolean check) {
        this.id = id;
        this.entity = entity;
        this.display = display;
        // The lists are stored as passed, and the getters return those same mutable lists.
        this.keywords = keywords;
        this.synonyms = synonyms;
        this.weight = boost;
        this.schedule = schedule;
        this.sort = sort;
        this.crs = crs;
        this.spatialEngine = spatialEngine;
        this.typeName = typeName;
        this.key = key;
        this.filter = filter;
        this.check = check;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the entity
     */
    public String getEntity() {
        return entity;
    }

    /**
     * @return the display
     */
    public Display getDisplay() {
        return display;
    }

    /**
     * @return the keywords
     */
    public List<Keywords> getKeywords() {
        return keywords;
    }

    /**
     * @return the synonyms
     */
    public List<String> getSynonyms() {
        return synonyms;
    }

    /**
     * @return the weight
     */
    public float getWeight() {
        return weight;
    }

    /**
     * @return the schedule
     */
    public String getSchedule() {
        return schedule;
    }

    /**
     * @return the sort
     */
    public Sort getSort() {
        return sort;
    }

    /**
     * @return the crs
     */
    public String getCrs() {
        return crs;
    }

    /**
     * @return the spatialEngine
     */
    public String getSpatialEngine() {
        return spatialEngine;
    }

    /**
     * @return the typeName
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the filter
     */
    public String getFilter() {
        return filter;
    }

    /**
     * @return the check
     */
    public boolean getCheck() {
        return check;
    }

    /**
     * Create a new instance of an Index object.
     *
     * @param json The JSON object to extract information from.
     * @return A populated instance of Index.
     *
     * @throws JSONException Thrown if there is an error parsing the JSON.
     */
    public static Index create(final JSONObject json) throws JSONException {
        String id = json.getString("id");
        // entity defaults to the id when absent.
        String entity = json.optString("entity", id);
        // weight defaults to 1.0 and is narrowed from double to float.
        float boost = (float)json.optDouble("weight", 1.0);
        // Lowercase and camel-case keys are both accepted, and the lowercase key wins when both
        // are present. typename falls back to typeName, then to table. These values are null when
        // no key is present.
        String spatialEngine = json.optString("spatialengine", json.optString("spatialEngine", null));
        String typeName = json.optString("typename", json.optString("typeName",  json.optString("table",  null)));
        String key = json.optString("key", null);
        String filter = json.optString("filter", null);

        // display is required; a missing or non-object value throws JSONException.
        JSONObject dis = json.getJSONObject("display");
        Display display = Display.create(dis);

        // keywords is required and may be a single object or an array of objects. Any other type,
        // or a non-object array element, fails the cast with ClassCastException rather than
        // JSONException.
        Object kws = json.get("keywords");
        List<Keywords> keywords = new ArrayList<Keywords>();
        if (kws instanceof JSONObject) {
            Keywords keyword = Keywords.create((JSONObject)kws);
            keywords.add(keyword);
        } else {
            JSONArray kwArray = (JSONArray)kws;
            for (int i = 0; i < kwArray.length(); i++) {
                JSONObject obj = (JSONObject)kwArray.get(i);
                Keywords keyword = Keywords.create(obj);
                keywords.add(keyword);
            }
        }

        List<String> synonyms = new ArrayList<String>();
        // synonyms is optional. A string gives one entry and an array gives one per element, each
        // of which must be a string. An absent value or any other type gives an empty list.
        Object syns = json.opt("synonyms");
        if (syns instanceof String) {
            synonyms.add((String)syns);
        } else if (syns instanceof JSONArray) {
            JSONArray synsArray = (JSONArray)syns;
            for (int i = 0; i < synsArray.length(); i++) {
                String obj = (String)synsArray.get(i);
                synonyms.add(obj);
            }
        }

        String schedule = json.optString("schedule", null);

        Sort sort = null;
        // sort stays null when the key is absent or its value is not an object.
        JSONObject _sort = json.optJSONObject("sort");
        if (_sort != null)
            sort = Sort.create(_sort);

        // With no default given, a missing crs becomes an empty string, unlike the other optional
        // strings, which stay null.
        String crs = json.optString("crs");

        // check defaults to true when absent.
        boolean check = json.optBoolean("check", true);

        return new Index(id, entity, display, keywords, synonyms, boost, schedule, sort, crs, spatialEngine, typeName, key, filter, check);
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
