package com.norbero.search.indexer.internal.search;

import com.norbero.search.indexer.IndexerException;
import com.norbero.search.indexer.SearchResult;
import com.norbero.search.indexer.SearchResults;
import com.norbero.search.indexer.SearchService;
import com.norbero.search.indexer.internal.IndexProvider;
import com.norbero.search.indexer.internal.IndexProviderRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default implementation for the indexer query service
 * 
 */
public class SearchServiceImpl implements SearchService {

    /** The default logger */
    public static final Logger LOG = LoggerFactory.getLogger(SearchServiceImpl.class);
    
    /** Matches a trailing word that may receive a wildcard or fuzzy suffix */
    private Pattern pattern;

    /** The index analyzer */
    private Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_29);
    
    /** The index provder registry */
    private final IndexProviderRegistry indexProviderRegistry;
    
    /** The default set of fields for querying */
    private final String[] fields;

    /** The default set of weightings to apply for the fields */
    private final Map<String, Float> weights;
    
    /**
     * Creates a new SearchServiceImpl.
     * 
     * @param indexProviderRegistry the index provider registry
     * @param fields the default collection of fields to query
     * @param weights the default weightings to apply to search fields
     */
    public SearchServiceImpl(IndexProviderRegistry indexProviderRegistry, String[] fields, Map<String, Float> weights) {
        this.indexProviderRegistry = indexProviderRegistry;
        this.fields                = fields;
        this.weights               = weights;
        // Matches only when the query ends in a word of 2 to 200 ASCII letters, and only then is a
        // wildcard or fuzzy suffix appended. For example, "main st" becomes "main st*", while
        // "unit 12" and "lot a" are left unchanged.
        this.pattern               = Pattern.compile("\\b([a-zA-Z]{2,200})$");
    }
    
    /**
     * @see com.norbero.search.indexer.SearchService#search(java.lang.String, java.lang.String, int, int)
     */
    @Override
    public SearchResults search(String entity, String query, int start, int limit) throws IndexerException {
        return search(new String[] { entity }, query, start, limit);
    }

    /**
     * @see com.norbero.search.indexer.SearchService#search(java.lang.String[], java.lang.String, int, int)
     */
    @Override
    public SearchResults search(String[] entity, String query, int start, int limit) throws IndexerException {
        
        return search(entity, query, start, limit, SearchType.WILDCARD);
    }
    
    /**
     * @see com.norbero.search.indexer.SearchService#search(java.lang.String[], java.lang.String, int, int, com.norbero.search.indexer.SearchService.SearchType)
     */
    @Override
    public SearchResults search(String[] entity, String query, int start, int limit, SearchType searchType) throws IndexerException {
        
        try {
            boolean sort = true;
            // Searchers that have a sort field are preferred. Unsorted searchers are used only
            // when no sorted one matches, so the two kinds are never combined in one search, and
            // unsorted results come back in relevance order.
            Searcher[] searchers = getSearchers(entity, true);
            if (searchers.length == 0) {
                
                sort = false;
                searchers = getSearchers(entity, false);
                if (searchers.length == 0) {
                    if (entity != null) {
                        throw new IndexerException("Unable to locate searcher for " + Arrays.toString(entity));
                    }
                    throw new IndexerException("Unable to locate searcher");
                }
                
                LOG.debug("Located {} non-sorting searchers", searchers.length);
                
            } else {
                
                LOG.debug("Located {} sorting searchers", searchers.length);
            }
            
            Searcher searcher = (searchers.length > 1) 
                              ? new MultiSearcher(searchers) : searchers[0];                    

            query = query.trim();
            // Colons are escaped so the parser does not read "lot:5" as a query on a field named
            // lot. It becomes "lot\:5".
            query = query.replaceAll("\\:", "\\\\:");
            
            String q = null;
            if (searchType == SearchType.EXACT) {
                q = query;
            } else {
                Matcher m = pattern.matcher(query);
                if (m.find()) {
                    if (searchType == SearchType.FUZZY) {
                        q = query + "~";                           // tilda -> fuzzy matching
                    } else {
                        q = query + "*";
                    }
                } else {
                    q = query;
                }                            
            }
                                        
            if (start < 0) {
                start = 0;
            }
            if (limit < 0) {
                limit = 0;
            }
            // The number of top hits to fetch covers everything up to the end of the requested
            // page. It is capped at the document count but kept at least 1. The long arithmetic
            // stops start + limit from overflowing. For example, start 20 and limit 10 give 30
            // with 1000 documents, and 25 with 25 documents.
            int length = (int) Math.min((long) start + limit, Math.max(1, searcher.maxDoc()));
            TopDocs docs = search(q, searcher, length, sort);    
            int totalHits = ((docs == null) ? 0 : docs.totalHits);
            // First fallback: when nothing matched, retry with "*" appended to the terms of the
            // escaped query. For example, "smith 12 main" becomes "smith* 12 main*". The retry is
            // skipped when it would repeat the query already tried.
            if (totalHits == 0) {
                String q2 = appendToTerms(query, '*');
                if (!q2.trim().equals(q.trim())) {
                    docs = search(q2, searcher, length, sort);    
                    totalHits = ((docs == null) ? 0 : docs.totalHits);
                }
            }
            
            // Second fallback: the same rewrite with "~" instead. For example, "smith 12 main"
            // becomes "smith~ 12 main~". It is built from the query again, so the wildcards from
            // the first fallback are not carried over.
            if (totalHits == 0) {
                String q2 = appendToTerms(query, '~');
                if (!q2.trim().equals(q.trim())) {
                    docs = search(q2, searcher, length, sort);    
                    totalHits = ((docs == null) ? 0 : docs.totalHits);
                }
            }
                        
            if (totalHits == 0) {
                return new SearchResults(0, null);
            }
            
            ScoreDoc[] hits = docs.scoreDocs;
            // Fewer hits than requested come back when fewer documents match, so the loop bound is
            // clamped to the length of scoreDocs.
            if (hits.length < length) {
                length = hits.length;
            }
            
            List<SearchResult> results = new ArrayList<SearchResult>();
            // Results are numbered within the returned page, starting at 1.
            int idx = 1;
            // Only hits from start onward are returned. A start at or beyond the hit count gives
            // an empty list, while totalHits still reports every match.
            for (int i = start; i < length; i++) {
                
                Document      doc          = searcher.doc(hits[i].doc);                
                SearchResult  searchResult = new SearchResult(idx,
                                                              doc.get("id"),
                                                              doc.get("display_1"),
                                                              doc.get("display_2"),
                                                              doc.get("entity"),
                                                              doc.get("envelope"),
                                                              doc.get("centroid"));                
                idx ++;
                results.add(searchResult);
            }
            
            return new SearchResults(totalHits, results);
            
        } catch (ParseException pex) {
            throw new IndexerException("Unable to parse query", pex);
        } catch (IOException ioex) {
            throw new IndexerException("Unable to perform search", ioex);
        }
    }

    /**
     * Returns null when the query has too many clauses, or when an unsorted search throws a
     * runtime exception. Callers treat null as zero hits.
     */
    private TopDocs search(String query, Searcher searcher, int limit, boolean sort) throws ParseException, IOException {
        
        // Build the query
        MultiFieldQueryParser parser = new MultiFieldQueryParser( Version.LUCENE_29, fields, analyzer, weights);
        // With AND as the default operator, every term must match in at least one of the
        // configured fields.
        parser.setDefaultOperator( QueryParser.AND_OPERATOR );

        Query q = parser.parse( query );
        LOG.debug("Raw Query: {}", q);

        // Perform search
        try {
            long s = System.currentTimeMillis();
            // Sorting uses the string value of each document's "sort" field.
            SortField sortField = sort ? new SortField("sort", SortField.STRING) : null;
            org.apache.lucene.search.Sort _sort = (sortField != null ? new org.apache.lucene.search.Sort(sortField) : null);
            try {
                TopDocs docs = sort ? searcher.search(q, (Filter)null, limit, _sort) :
                                     searcher.search(q, (Filter)null, limit);
                
                LOG.debug("Found {} document(s) in {}ms that matched query {}", 
                        new Object[] { docs.totalHits, (System.currentTimeMillis() - s), query });                
                return docs; 
                
            } catch (RuntimeException rex) {
                
                // A runtime failure in a sorted search is retried once without sorting. An
                // exception from that retry propagates.
                if (sort) {
                    LOG.error("Indexer sorting failure, retrying without sort", rex);
                    TopDocs docs = searcher.search(q, (Filter)null, limit);
                    LOG.debug("Found {} document(s) in {}ms that matched query {}", 
                            new Object[] { docs.totalHits, (System.currentTimeMillis() - s), query });                
                    return docs; 
                }
                    
                return null;
            }
            
        } catch (BooleanQuery.TooManyClauses tmc) {
            
            LOG.warn("Search had too many clauses, ignoring");
            return null;
        }
        
    }

    /**
     * Appends the suffix to every token of the query that has no "*" or "~", is not an integer and
     * does not close a phrase or group, so "smith 12 main" with '*' gives "smith* 12 main*".
     */
    private String appendToTerms(String query, char suffix) {
        StringBuilder s = new StringBuilder();
        StringTokenizer st = new StringTokenizer(query);
        while (st.hasMoreTokens()) {
            if (s.length() > 0) {
                s.append(' ');
            }
            String t = st.nextToken();
            s.append(t);
            if (t.indexOf('*') < 0 && t.indexOf('~') < 0 && !isNumber(t) && !t.endsWith("\"") && !t.endsWith(")")) {
                s.append(suffix);
            }
        }
        return s.toString();
    }

    /**
     * Only values that parse as an int count as numbers. Decimals such as "3.5", or digits beyond
     * the int range, still receive a suffix in the fallbacks.
     */
    private boolean isNumber(String s)  {
      try {
        Integer.parseInt(s);
        return true;
      } catch (NumberFormatException ex) {
        return false;
      }
    }

    /**
     * @see com.norbero.search.indexer.SearchService#test(java.lang.String, java.lang.String, int)
     */
    @Override
    public TestResult[] test(String entity, String query, int limit) throws IndexerException {
             
        try {
            
            boolean sort = true;
            // A null entity searches all providers. The same sorted-first preference as in search
            // applies.
            Searcher[] searchers = getSearchers((entity == null) ? null : new String[] { entity }, true);
            if (searchers.length == 0) {
                
                sort = false;
                searchers = getSearchers((entity == null) ? null : new String[] { entity }, false);
                if (searchers.length == 0) {
                    if (entity != null) {
                        throw new IndexerException("Unable to locate searcher for " + entity);
                    }
                    throw new IndexerException("Unable to locate searcher");
                }
                
                LOG.debug("Located {} non-sorting searchers", searchers.length);
                
            } else {
                
                LOG.debug("Located {} sorting searchers", searchers.length);
            }
            
            Searcher searcher = (searchers.length > 1) 
                              ? new MultiSearcher(searchers) : searchers[0];
            
            // Build the query
            MultiFieldQueryParser parser = new MultiFieldQueryParser( Version.LUCENE_29, fields, analyzer, weights);
            parser.setDefaultOperator( QueryParser.AND_OPERATOR );
    
            Query q = parser.parse( query );
            LOG.debug("Raw Query: {}", q);
            
            // The hit count is capped at the document count and kept at least 1.
            limit = Math.min(limit, Math.max(1, searcher.maxDoc()));
            
            TopDocs docs;
            try {
                
                SortField sortField = sort ? new SortField("sort", SortField.STRING) : null;
                org.apache.lucene.search.Sort _sort = (sortField != null ? new org.apache.lucene.search.Sort(sortField) : null);       
            
                docs = sort ? searcher.search(q, (Filter)null, limit, _sort) :
                              searcher.search(q, (Filter)null, limit);
                
            } catch (RuntimeException rex) {
                // Any runtime exception leads to one unsorted retry, whether or not the first
                // attempt was sorted.
                LOG.error("Indexer sorting failure, retrying without sort", rex);
                docs = searcher.search(q, (Filter)null, limit);
            }
            
            ScoreDoc[] scoreDocs = docs.scoreDocs;    
            TestResult[] results = new TestResult[scoreDocs.length];
            
            for (int i = 0; i < scoreDocs.length; i++) {                    
                Document doc  = searcher.doc(scoreDocs[i].doc);
                results[i] = new TestResult(scoreDocs[i].score, doc, fields);
            }
            
            return results;
            
        } catch (BooleanQuery.TooManyClauses tmc) {
            // Unlike search, an over-complex query is reported here as an error rather than as
            // zero hits.
            throw new IndexerException("Query too complex", tmc);
        } catch (IOException ioex) {
            throw new IndexerException("Unable to perform query", ioex);
        } catch (ParseException pex) {
            throw new IndexerException("Unable to parse query", pex);
        }
    }

    /**
     * Returns the index searchers to use for queries.  The searchers can be filtered for entity and sort
     * options.
     * 
     * @param entity an array representing the entity or entities to query, or null to query all
     * @param sorted true if the searchers should support sort options, false if they should be
     * of the unsorted type
     * 
     * @return the collection of searchers (may be empty)
     */
    private Searcher[] getSearchers(String[] entity, boolean sorted) {
        
        // A requested name matches either a provider's entity or its id. A null array matches
        // every provider.
        List<String> search = (entity != null) ? Arrays.asList(entity) : null;                                
        List<Searcher> searchers = new ArrayList<Searcher>();
        for (IndexProvider index : indexProviderRegistry.getIndexProviders()) {
            
            // A provider must exist, and its having a sort must agree with the sorted flag.
            if ((index.exists()) &&
                ((sorted && index.getSort() != null) || (!sorted && index.getSort() == null)) &&
                ((entity == null) || (search.contains(index.getEntity()) || search.contains(index.getId())))) {
                LOG.debug("Found searcher {}", index.getId());
                searchers.add(index.getIndexSearcher());            
            }                
        }

        return searchers.toArray(new Searcher[searchers.size()]);
    }
    
    /**
     * Represents a test rank for a search result
     */
    public static class TestResult {
        
        /** The rank score for the document */
        private final float score;
        
        /** The id of the document */
        private final String id;
        
        /** The entity for the document */
        private final String entity;
        
        /** The display 1 for the document */
        private final String display1;
        
        /** The display 2 for the document */
        private final String display2;
        
        /** The document keywords */
        private final String[] keywords;
        
        /** The document sort value */
        private final String  sort;
        
        /**
         * Creates a new TestResult
         * 
         * @param score the rank score for the document
         * @param doc the document that was ranked
         * @param fields the fields indexed within the document
         */
        TestResult(float score, Document doc, String[] fields) {
            this.score = score;
            
            Field field  = doc.getField("id");
            this.id = (field == null) ? "<unknown>" : field.stringValue();
            
            field  = doc.getField("entity");
            this.entity = (field == null) ? "<unknown>" : field.stringValue();
            
            field  = doc.getField("display_1");
            this.display1 = (field == null) ? "<unknown>" : field.stringValue();
            
            field  = doc.getField("display_2");
            this.display2 = (field == null) ? "<unknown>" : field.stringValue();
            
            // keywords runs parallel to fields. A field absent from the document leaves null at
            // its position.
            this.keywords = new String[fields.length];
            for (int i = 0; i < fields.length; i++) {                    
                field  = doc.getField(fields[i]);
                if (field != null) {
                    String value = field.stringValue();
                    if (value != null) {
                        this.keywords[i] = value;
                    }
                }
            }
            
            field = doc.getField("sort");
            this.sort = (field == null) ? "<none>" : field.stringValue();
        }
        
        /**
         * Returns the ranking score for the result
         *
         * @return Returns the score.
         */
        public float getScore() {
            return this.score;
        }
        
        /**
         * Returns the entity indexed for the result
         *
         * @return Returns the entity.
         */
        public String getEntity() {
            return this.entity;
        }
        
        /**
         * Returns the id for the result
         *
         * @return Returns the id.
         */
        public String getId() {
            return this.id;
        }
        
        /**
         * Returns the display 1 for the result
         *
         * @return Returns the display1.
         */
        public String getDisplay1() {
            return this.display1;
        }
        
        /**
         * Returns the display 2 for the result
         *
         * @return Returns the display2.
         */
        public String getDisplay2() {
            return this.display2;
        }
        
        /**
         * Returns the keywords used for ranking in the result
         *
         * @return Returns the keywords.
         */
        public String[] getKeywords() {
            return this.keywords;
        }
        
        /**
         * Returns the sort value
         *
         * @return Returns the sort.
         */
        public String getSort() {
            return this.sort;
        }
    }
}
