package com.norbero.search.indexer.internal;

import com.norbero.search.indexer.internal.config.Index;
import com.norbero.support.concurrent.ThreadFactoryBuilder;

import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;
import org.ow2.aspirerfid.common.cron.CronService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The index managed service factory is responsible for watching for
 * index configuration updates, and for creating/updating/delete IndexProvider
 * instances as required. It also implements the IndexProviderAdmin and
 * IndexProviderRegistry interfaces - the first for managing the indexes
 * and the latter for providing access to the indexes
 * 
 */
public class IndexManagedServiceFactory implements ManagedServiceFactory, IndexProviderAdmin, IndexProviderRegistry
{
    private static final Logger LOG = LoggerFactory.getLogger(IndexManagedServiceFactory.class);

    private final BundleContext context;
    private final IndexScheduler scheduler;
    /**
     * Keyed by configuration pid. It holds the same providers as indexProviderList, and every
     * change must update both.
     */
    private final Map<String, IndexProvider> indexProviderRegistrations;
    /**
     * Kept in registration order; the positions in this list are the numeric ids that
     * getIndexProvider accepts. Copied on write, so readers on other threads iterate a snapshot.
     */
    private final List<IndexProvider> indexProviderList;
    private final ExecutorService indexTaskQueue;
    private final IndexProviderFactory indexProviderFactory;
    
    public IndexManagedServiceFactory(final BundleContext context, final CronService cs, final IndexProviderFactory indexProviderFactory)
    {
        this.context = context;
        this.scheduler = new IndexScheduler(cs, this);
        this.indexProviderFactory = indexProviderFactory;
        this.indexProviderRegistrations = new HashMap<String, IndexProvider>();
        this.indexProviderList = new CopyOnWriteArrayList<IndexProvider>();
        
        // A single thread, so build, remove and unlock tasks run one at a time, in submission
        // order, and never overlap.
        this.indexTaskQueue = Executors.newSingleThreadExecutor(ThreadFactoryBuilder.createThreadFactory("index-task-queue"));
    }
    
    /**
     * Called when the index service factory is shut down. We shutdown the queue, close the indexes
     * and then remove any remaining scheduled tasks.
     */
    public void shutdown()
    {
        // Interrupts the running task and discards queued ones before the providers they would use
        // are closed.
        indexTaskQueue.shutdownNow();
        
        for(IndexProvider indexProvider : indexProviderList)
        {
            indexProvider.shutdown();
        }
        
        scheduler.shutdown();
    }
    
    @Override
    public String getName()
    {
        return "Indexer Factory";
    }

    @SuppressWarnings("unchecked")
    @Override
    public void updated(String pid, Dictionary properties) throws ConfigurationException
    {
        // A configuration without a String "json" property is ignored. Bad JSON is reported
        // against "json", and a failure to create the provider against "index".
        Object _json = properties.get("json");
        
        if (_json instanceof String)
        {
            try 
            {
                JSONObject json = new JSONObject((String)_json);
                
                Index index = Index.create(json);
                
                LOG.debug("Updated index definition: {}", index);
                
                try 
                {
                    onIndexUpdated(pid, index);
                } 
                catch (Exception ex) 
                {
                    throw new ConfigurationException("index", "Unable to create index", ex);
                }
            } 
            catch (JSONException jex) 
            {
                throw new ConfigurationException("json", "Unable to parse configuration information", jex);
            }
            
        }
    }

    @Override
    public void deleted(String pid)
    {
        onIndexRemoved(pid);
    }
    
    /**
     * Called when the index is updated. If the index has already been created, then
     * it is shutdown. A new index provider is created, and that is then used to register
     * a schedule update 
     * @param pid
     * @param index
     */
    private synchronized void onIndexUpdated(final String pid, final Index index) throws Exception
    {
        // The old provider is closed before its replacement opens the index files.
        IndexProvider indexProvider = indexProviderRegistrations.remove(pid);
        
        if ( indexProvider != null )
        {
            LOG.debug("Shutting down index provider {} for {}", pid, index.getId());
            indexProviderList.remove(indexProvider);
            indexProvider.shutdown();
        }
        
        LOG.debug("Creating index provider {} for {}", pid, index.getId());
        indexProvider = indexProviderFactory.create(index);
        
        indexProviderRegistrations.put(pid, indexProvider);
        // The new provider is appended, so updating an index moves it to the last position and
        // shifts the positions of the providers after it.
        indexProviderList.add(indexProvider);
        
        // A null schedule removes any existing schedule for this id.
        scheduler.updateSchedule(indexProvider.getId(), indexProvider.getSchedule(), indexProvider.getCheck());
    }
    
    private synchronized void onIndexRemoved(final String pid)
    {
        IndexProvider indexProvider = indexProviderRegistrations.remove(pid);
        
        if (indexProvider != null)
        {
            LOG.debug("Removing index provider {} for {}", pid, indexProvider.getId());
            // Scheduled builds are stopped before the provider is closed.
            scheduler.removeSchedule(indexProvider.getId());
            indexProviderList.remove(indexProvider);
            indexProvider.shutdown();
        }
    }    
    
    @Override
    public List<IndexProvider> getIndexProviders()
    {
        // A read-only view, not a copy, so it reflects later updates and removals; an iteration
        // sees the providers as they were when it began.
        return Collections.unmodifiableList(indexProviderList);
    }

    @Override
    public IndexProvider getIndexProvider(String id)
    {
        for(IndexProvider index: indexProviderList)
        {
            if (id.equals(index.getId()))
            {
                return index;
            }
        }
        
        try
        {
            // A numeric id that no provider has is taken as a position. For example, "2" returns
            // the third provider, or null if there are fewer than three.
            int i = Integer.parseInt(id);
            
            if (i < 0 || i >= indexProviderList.size())
            {
                return null;
            }
            
            return indexProviderList.get(i);
        }
        catch(NumberFormatException e)
        {
            // neither an id nor a position
        }
        
        return null;
    }

    @Override
    public void buildIndex(String id, IndexBuildType type, boolean scheduled, boolean check)
    {
        // This only queues the task; the build runs later on the task queue thread.
        Runnable task = new IndexBuildTask(context, id, type, this, scheduled, check);
        
        LOG.debug("Submitting {} index build task on {} for execution", type, id);
        
        indexTaskQueue.submit(task);
    }

    @Override
    public void removeIndex(String id)
    {
        Runnable task = new IndexRemoveTask(id, this);
        
        LOG.debug("Submitting index remove task on {} for execution", id);
        
        indexTaskQueue.submit(task);
    }
    
    @Override
    public void unlockIndex(String id)
    {
        Runnable task = new IndexUnlockTask(id, this);
        
        LOG.debug("Submitting index unlock task on {} for execution", id);
        
        indexTaskQueue.submit(task);
    }
}
