package com.norbero.search.indexer.internal;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.ow2.aspirerfid.common.cron.CronService;
import org.ow2.aspirerfid.common.cron.TimedObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This scheduler is used to update indexes regularly. Schedules
 * are set up as index definitions are updated, so an index
 * is only scheduled once its definition has been loaded.
 * 
 *
 */
public class IndexScheduler
{
    private static final Logger LOG = LoggerFactory.getLogger(IndexScheduler.class);
    
    private final CronService cronService;
    private final IndexProviderAdmin indexProviderAdmin;
    /**
     * Holds only recurring schedules, keyed by index id. One-off builds are not kept here, so
     * removeSchedule() and shutdown() cannot cancel them.
     */
    private final Map<String, UpdateEntry> tasks = new HashMap<String, UpdateEntry>();
    
    public IndexScheduler(final CronService cronService, final IndexProviderAdmin indexProviderAdmin)
    {
        this.cronService = cronService;
        this.indexProviderAdmin = indexProviderAdmin;
    }
    
    /**
     * Fires once, because doReact() removes it from the cron service on its first run.
     */
    public void scheduleOneOff(String index, IndexBuildType type, String schedule, boolean check)
    {
        TimedObject timedObject = new ScheduledBuildTask();
        Serializable serializable = new UpdateInfo(index, type, true, check);
        
        cronService.add(timedObject, serializable, schedule);
    }
    
    /**
     * Called during shutdown to remove the scheduled jobs from
     * the cron service so that they don't run again.
     */
    public void shutdown()
    {
        for(UpdateEntry updateEntry : tasks.values())
        {
            cronService.remove(updateEntry.timedObject, updateEntry.serializable);
        }
    }
    
    /**
     * Update the schedule for the specified index. We watch for
     * null schedules and if these occur, we remove any existing
     * schedule.
     * @param index
     * @param schedule
     */
    public void updateSchedule(final String index, final String schedule, final boolean check)
    {
        // A null schedule clears the index's schedule instead of setting one.
        if (schedule == null)
        {
            if (removeSchedule(index))
            {
                LOG.debug("Schedule for {} removed", index);
            }
        }
        else
        {
            addSchedule(index, schedule, check);
            LOG.debug("Schedule for {} set to {}", index, schedule);
        }
    }
    
    /**
     * Remove a schedule from the list of schedules managed by this object.
     * This method can be called regardless of whether there is an existing
     * schedule or not.
     * @param index the index to remove the schedule for
     */
    public boolean removeSchedule(final String index)
    {
        // The cron service needs the same TimedObject and Serializable instances that were added,
        // which is why each UpdateEntry keeps both.
        UpdateEntry updateEntry = this.tasks.remove(index);
        
        if ( updateEntry != null )
        {
            cronService.remove(updateEntry.timedObject, updateEntry.serializable);
            return true;
        }
        
        return false;
    }
    
    /**
     * Adds a new schedule and retains some information
     * about the schedule to aid in future removal.
     * @param index The Id of the index to schedule an update for.
     * @param schedule The schedule to update the index against.
     */
    private void addSchedule(final String index, String schedule, boolean check)
    {
        // Remove any existing schedule for this index
        removeSchedule(index);
        
        TimedObject timedObject = new ScheduledBuildTask();
        // Recurring builds are always of type ALL and are never one-off.
        Serializable serializable = new UpdateInfo(index, IndexBuildType.ALL, false, check);
        UpdateEntry updateEntry = new UpdateEntry(timedObject, serializable);
        
        tasks.put(index, updateEntry);

        cronService.add(timedObject, serializable, schedule);
    }

    private static final class UpdateInfo implements Serializable
    {
        private static final long serialVersionUID = -2739337958807089906L;

        private final String index;
        private final IndexBuildType type;
        private final boolean oneOff;
        private final boolean check;
        
        public UpdateInfo(final String index, final IndexBuildType type, boolean oneOff, boolean check)
        {
            this.index = index;
            this.type = type;
            this.oneOff = oneOff;
            this.check = check;
        }

        public String getIndex()
        {
            return index;
        }
        
        public IndexBuildType getType()
        {
            return type;
        }
        
        public boolean isOneOff()
        {
            return this.oneOff;
        }
        
        public boolean getCheck()
        {
            return this.check;
        }
    }
    
    /**
     * This is the timed object that is invoked when the scheduler
     * sends a schedule trigger. The timed object must implement the 
     * doReact() method. In this case, when the schedule triggers, 
     * we will be provided back with the Serializable object that 
     * we registered. For this particular object, we expect to
     * find in it the ID of the index to perform the update on,
     * as well as the build type.
     */
    private final class ScheduledBuildTask implements TimedObject
    {
        @Override
        public void doReact(Serializable serializable)
        {
            // Payloads of any other type are ignored.
            if (serializable instanceof UpdateInfo)
            {
                UpdateInfo ui = (UpdateInfo)serializable;
                
                // Removed before the build is queued so that the one-off trigger cannot fire
                // again.
                if ( ui.isOneOff() )
                    cronService.remove(this, serializable);
                
                // Both recurring and one-off builds are marked as scheduled. With
                // IndexManagedServiceFactory as the admin, this only queues the build; the cron
                // thread does not run it.
                indexProviderAdmin.buildIndex(ui.getIndex(), ui.getType(), true, ui.getCheck());
            }
        }
    }
    
    /**
     * Holds the exact pair passed to cronService.add, so the same pair can later be passed to
     * remove.
     */
    private static final class UpdateEntry
    {
        TimedObject timedObject;
        Serializable serializable;
        
        public UpdateEntry(final TimedObject to, final Serializable ui)
        {
            timedObject = to;
            serializable = ui;
        }
    }
}
