/*
 * Runs one index build as a Runnable. It looks up the provider for the stored id in the registry
 * and, if one is found, hands the context, provider, build type and both flags to a new
 * IndexBuilder and calls build. All fields are set once in the constructor, so a task can be
 * queued and run later on another thread.
 */
package com.norbero.search.indexer.internal;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexBuildTask implements Runnable
{
	private static final Logger LOG = LoggerFactory.getLogger(IndexBuildTask.class);
	
	private final BundleContext context;
	private final String id;
	private final IndexBuildType type;
	private final IndexProviderRegistry indexProviderRegistry;
	private final boolean scheduled;
    private final boolean check;
	
    /**
     * Constructor.
     *
     * @param context
     * @param id
     * @param type
     * @param indexProviderRegistry
     */
	public IndexBuildTask(BundleContext context, String id, IndexBuildType type, IndexProviderRegistry indexProviderRegistry)
	{
		// Defaults scheduled to false, which in turn defaults check to true.
		this(context, id, type, indexProviderRegistry, false);
	}
	
    /**
     * Constructor.
     *
     * @param context
     * @param id
     * @param type
     * @param indexProviderRegistry
     * @param scheduled
     */
	public IndexBuildTask(BundleContext context, String id, IndexBuildType type, IndexProviderRegistry indexProviderRegistry, boolean scheduled)
	{
	    // Defaults check to true, which enables the document count comparison before a temporary
	    // build replaces the live index.
	    this(context, id, type, indexProviderRegistry, scheduled, true);
	}
	
    /**
     * Constructor.
     *
     * @param context
     * @param id
     * @param type
     * @param indexProviderRegistry
     * @param scheduled
     */
	public IndexBuildTask(BundleContext context, String id, IndexBuildType type, IndexProviderRegistry indexProviderRegistry, boolean scheduled, boolean check)
	{
	    this.context = context;
	    this.id = id;
	    this.type = type;
	    this.indexProviderRegistry = indexProviderRegistry;
	    this.scheduled = scheduled;
	    this.check = check;
	}

	@Override
	public void run()
	{
		try
		{
			IndexProvider index = indexProviderRegistry.getIndexProvider(id);
			// An unknown id is only logged, and no build is attempted.
			if (index != null)
			{
				LOG.debug("Building index for {}", id);
				IndexBuilder builder = new IndexBuilder(context, index, type, scheduled, check);
				// The boolean result of build is not used here, so failures show only through the
				// builder's own logging.
				builder.build();
			}
			else
			{
				LOG.error("Could not find index {}", id);
			}
		}
		catch (Throwable t)
		{
		    // Catching Throwable logs any failure, including Errors, instead of letting it leave
		    // run.
		    LOG.error("Unable to build index", t);
		}
	}

}
