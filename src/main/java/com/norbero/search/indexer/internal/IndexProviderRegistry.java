package com.norbero.search.indexer.internal;

import java.util.List;

/**
 * Lookups return null rather than throwing when no provider matches. IndexManagedServiceFactory
 * also accepts a list position as the id.
 */
public interface IndexProviderRegistry
{
    /**
     * Retrieves a registered index provider
     * @param id the id of the required provider
     * @return an index provider or null
     */
    IndexProvider getIndexProvider(String id);
    
    /**
     * Retrieves the currently registered list of index providers
     * @return a list of zero or more index providers
     */
    List<IndexProvider> getIndexProviders();
}
