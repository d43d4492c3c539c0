/*
 * Unlocks one index by id, to run on another thread as a Runnable. It fetches the provider from
 * the registry and calls unlock only when the index is locked. It logs whether the unlock worked,
 * or that the index was not locked, or that no index has that id. Any Throwable is caught and
 * logged, so nothing escapes run.
 */
package com.norbero.search.indexer.internal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlocks an index
 */
public class IndexUnlockTask implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(IndexBuildTask.class);

    /** The identifier of the index to unlock. */
    private final String id;

    /** A reference to the index provider registry. */
    private final IndexProviderRegistry indexProviderRegistry;

    /**
     * Constructor.
     *
     * @param id The index identifier.
     */
    public IndexUnlockTask(final String id, final IndexProviderRegistry indexProviderRegistry) {
        this.id = id;
        this.indexProviderRegistry = indexProviderRegistry;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        try {
            IndexProvider index = indexProviderRegistry.getIndexProvider(id);
            if (index != null) {
                // An index that is already unlocked is only logged, never unlocked again.
                if (index.isLocked()) {
                    if (index.unlock())
                        LOG.debug("Index {} now unlocked", id);
                    else
                        LOG.warn("Index {} could not be unlocked", id);
                } else {
                    LOG.debug("Index {} is not locked", id);
                }
            } else {
                // A missing id is logged as an error and not thrown.
                LOG.error("Could not find index {}", id);
            }
        } catch (Throwable t) {
            LOG.error("Unable to build index", t);
        }
    }

}
