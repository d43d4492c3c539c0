package com.norbero.search.indexer.internal;

/**
 * This interface defines what can be performed on an index.
 * An index can be built, unlocked and removed.
 *
 */
public interface IndexProviderAdmin
{
    /**
     * Queue a build of an index.
     * @param id
     * @param type
     * @param scheduled
     * @param check
     */
    void buildIndex(String id, IndexBuildType type, boolean scheduled, boolean check);
    
    /**
     * Unlock an index 
     * @param id
     */
    void unlockIndex(String id);
    
    /**
     * Remove an index from the system
     * @param id
     */
    void removeIndex(String id);
}
