package com.norbero.search.indexer.internal.processor;

import com.norbero.search.indexer.IndexerException;
import com.norbero.search.indexer.SearchResults;
import com.norbero.search.indexer.SearchService;
import com.norbero.server.processor.json.JsonRequestProcessor;

import java.io.IOException;

import javax.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs searches and serialized search data objects.
 * 
 */
public class SearchProcessor extends JsonRequestProcessor {

    /** The default logger */
    protected static final Logger LOG = LoggerFactory.getLogger(SearchProcessor.class);
    
    /** The search service */
    private final SearchService searchService;
    
    /**
     * Creates a new SearchProcessor.
     * 
     * @param context the bundle context for the owning bundle
     * @param searchService the search service instance
     */
    public SearchProcessor(BundleContext context, SearchService searchService) {
        super(context);
        this.searchService = searchService;
    }

    /**
     * @see com.norbero.server.processor.json.JsonRequestProcessor#execute(com.norbero.server.processor.json.JsonRequestProcessor.Context)
     */
    @Override
    protected Object execute(Context context) throws JSONException, ServletException, IOException {
        
        //Extract search data
        JSONObject       json   = context.getRequestData();
        // getString throws JSONException when "query" is absent, so a request without a query
        // fails instead of running an empty search.
        String           query  = json.getString("query");
        int              start  = json.optInt("start", 0);
        int              limit  = json.optInt("limit", 10);
        String           type   = json.optString("type", null);
        // A null result here means every index provider is searched.
        String[]         index  = getIndexes(context);
        SearchResults    result = search(query,  start, limit, type, index);
        
        return result;
    }

    /**
     * Returns the identiies of the indexes to search within.  A
     * null result indicates no restriction is applied.
     * 
     * @param context the request context
     * @return the array of indexes, or null if no restrictions apply
     */
    private String[] getIndexes(Context context) {
    
        JSONObject json = context.getRequestData();
        Object     index = json.opt("index");
        
        // An explicit "index" takes precedence over both "all" and any entity. A JSON array gives
        // one entry per element, and any other value is used through its string form.
        if (index != null) {
            
            if (index instanceof JSONArray) {
                String[] result = new String[((JSONArray)index).length()];
                for (int i = 0; i < ((JSONArray)index).length(); i++) {
                    result[i] = ((JSONArray) index).optString(i, null);
                }                                
                return result;
            }
            return new String[] {index.toString() };
        }

        // Without "index", "all": true skips the entity restriction and searches every index.
        boolean all = json.optBoolean("all", false);
        if (!all) {
        
            String     entity   = null;
            JSONObject rcontext = context.getRequestContext();
            if (rcontext != null) {
                JSONObject core = rcontext.optJSONObject("core");
                if (core != null) {
                    entity = core.optString("entity", null);
                }
            }
                    
            // A top-level "entity" in the request data overrides the one taken from the request
            // context's "core" section.
            entity = json.optString("entity", entity);
            if (entity != null) {
                return new String[] { entity };
            }
        }
                
        return null;
    }

    /**
     * Performs a search with the provided parameters.
     * 
     * @param query the query that should be performed
     * @param start the start index to use (zero based)
     * @param limit the limit index to use (zero based)
     * @param type the type of search to perform wildcard (*), fuzzy (~) or exact (no * or ~ symbols)
     * @param indexes the identifies of the indexes that the search should be performed within or null if
     * the search should be performed on all indexes
     * @return the search results (may be mpty)
     */
    private SearchResults search(String query, int start, int limit, String type, String[] indexes) {
        
        try {
            // Any type other than "fuzzy" or "exact", including null, gives a wildcard search.
            SearchService.SearchType searchType = SearchService.SearchType.WILDCARD;
            if ("fuzzy".equalsIgnoreCase(type)) {
                searchType = SearchService.SearchType.FUZZY;
            } else if ("exact".equalsIgnoreCase(type)) {
                searchType = SearchService.SearchType.EXACT;
            }
                        
            return searchService.search(indexes, query, start, limit, searchType);
            
        } catch (IndexerException iex) {
            LOG.error("The index search failed", iex);
            // A failed search is logged and returned as an empty result with zero total hits, so
            // the caller receives no error.
            return new SearchResults(0, null);        
        }
    }
}
