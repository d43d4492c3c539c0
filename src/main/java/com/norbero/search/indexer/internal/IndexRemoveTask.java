package com.norbero.search.indexer.internal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes a specified index from the system. If the index is locked
 * we unlock it first. If it does not exist, nothing is done.
 */
public class IndexRemoveTask implements Runnable
{
    /**
     * Messages from this task are logged under IndexBuildTask's logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(IndexBuildTask.class);
    
    private final String id;
    private final IndexProviderRegistry indexProviderRegistry;
    
    public IndexRemoveTask(final String id, final IndexProviderRegistry indexProviderRegistry)
    {
        this.id = id;
        this.indexProviderRegistry = indexProviderRegistry;
    }
    
    /*
     * When the run() method is called we perform the task.
     */
    @Override
    public void run()
    {
        // Everything is caught because the task runs through submit(). Its Future is discarded, so
        // an exception would otherwise go unreported.
        try
        {
            IndexProvider index = indexProviderRegistry.getIndexProvider(id);
            
            if (index == null)
            {
                LOG.error("Could not find index {}", id);
                return;
            }

            // Deletion goes ahead only once any lock is cleared; if unlocking fails, nothing is
            // removed.
            if ( index.isLocked() )
            {
                if ( index.unlock() == false )
                {
                    LOG.debug("Index {} could not be unlocked", id);
                    return;
                }
            }
            
            // delete() closes the provider even when removing the files fails, and the provider
            // stays registered either way.
            if (index.delete())
            {
                LOG.debug("Index {} was deleted", id);
            }
            else
            {
                LOG.warn("Index {} was not deleted", id);
            }
        }
        catch (Throwable t)
        {
            LOG.error("Unable to build index", t);
        }
    }
}
