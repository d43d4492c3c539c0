/*
 * Describes one index in two parts. The first part is the configuration values it was defined
 * with. The second part is the state and lifecycle of its stored Lucene index, including a
 * searcher over it.
 */
package com.norbero.search.indexer.internal;

import com.norbero.search.indexer.internal.config.Display;
import com.norbero.search.indexer.internal.config.Keywords;
import com.norbero.search.indexer.internal.config.Sort;

import java.io.File;
import java.util.List;

import org.apache.lucene.search.IndexSearcher;

public interface IndexProvider 
{
    String getId();
    String getEntity();
    Display getDisplay();
    List<Keywords> getKeywords();
    Sort getSort();
    List<String> getSynonyms();
    float getWeight();
    String getCrs();
    String getSpatialEngine();
    String getTypeName();
    String getKey();
    String getFilter();
    boolean getCheck();
    String getSchedule();

    /**
     * The members from here on deal with the stored index on disk rather than with its definition.
     */
    File getLocation();
    boolean exists();
    int getNumDocs();
    boolean isLocked();
    String getBuildDate();
    boolean unlock();
    boolean delete();
    boolean migrateFrom(File directory);
    void startup() throws Exception;
    void shutdown();
    IndexSearcher getIndexSearcher();
}
