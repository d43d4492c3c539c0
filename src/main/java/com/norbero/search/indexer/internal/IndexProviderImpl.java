/*
 * Wraps one Lucene index stored in its own directory under a root folder, exposing its
 * configuration from the Index definition and managing a read-only reader and a searcher over it.
 * The reader and searcher are opened by startup (and by the constructor when an index already
 * exists) and closed by shutdown. delete and migrateFrom close them first, then remove the files
 * or swap in a new directory and reopen. Methods that touch the reader hold the object's lock,
 * while exists, isLocked and getBuildDate query the directory directly and turn I/O errors into
 * false or "N/A".
 */
package com.norbero.search.indexer.internal;

import com.norbero.search.indexer.internal.config.Display;
import com.norbero.search.indexer.internal.config.Index;
import com.norbero.search.indexer.internal.config.Keywords;
import com.norbero.search.indexer.internal.config.Sort;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of the index provider. Methods that change the index state are synchronized.
 */
class IndexProviderImpl implements IndexProvider
{
    private static final Logger LOG = LoggerFactory.getLogger(IndexProvider.class);
    
    private final Index index;
    private final Directory directory;
    private final File location;
    
    /**
     * Both are null before the first startup and while shut down; performStartup sets them
     * together and performShutdown clears them together.
     */
    private IndexReader reader;
    private IndexSearcher searcher;
    
    public IndexProviderImpl(final File root, final Index index) throws Exception
    {
        this.index = index;
        
        // The directory name is the index id, so two definitions with the same id share one
        // directory.
        this.location = new File(root, index.getId());
        this.directory = FSDirectory.open(location);
  
        // A directory without an index is left closed; getNumDocs then reports 0 and
        // getIndexSearcher returns null until startup is called.
        if (exists())
        {
            startup();
        }
    }
    
    @Override
    public String getId()
    {
        return index.getId();
    }

    @Override
    public String getEntity()
    {
        return index.getEntity();
    }

    @Override
    public Display getDisplay()
    {
        return index.getDisplay();
    }

    @Override
    public List<Keywords> getKeywords()
    {
        return index.getKeywords();
    }

    @Override
    public Sort getSort()
    {
        return index.getSort();
    }

    @Override
    public List<String> getSynonyms()
    {
        return index.getSynonyms();
    }

    @Override
    public float getWeight()
    {
        return index.getWeight();
    }

    @Override
    public String getCrs()
    {
        return index.getCrs();
    }

    @Override
    public String getSpatialEngine()
    {
        return index.getSpatialEngine();
    }

    @Override
    public String getTypeName()
    {
        return index.getTypeName();
    }

    @Override
    public String getKey()
    {
        return index.getKey();
    }

    @Override
    public String getFilter()
    {
        return index.getFilter();
    }

    @Override
    public String getSchedule()
    {
        return index.getSchedule();
    }

    @Override
    public boolean getCheck()
    {
        return index.getCheck();
    }

    @Override
    public File getLocation()
    {
        return location;
    }

    @Override
    public boolean exists()
    {
        try 
        {
            return IndexReader.indexExists(directory);
        } 
        catch (IOException e) 
        {
            // An I/O error while checking is reported as no index, which the log table shows as an
            // empty, buildable index.
            return false;
        }
    }

    @Override
    public synchronized int getNumDocs()
    {
        if (reader != null)
            return reader.numDocs();
        else
            return 0;
    }

    @Override
    public boolean isLocked()
    {
        try 
        {
            return IndexWriter.isLocked(directory);
        } 
        catch (IOException e) 
        {
            // An I/O error while checking for the write lock is reported as unlocked.
            return false;
        }
    }

    @Override
    public String getBuildDate()
    {
        try 
        {
            // A new formatter on each call, since SimpleDateFormat is not thread safe; its default
            // pattern is what IndexLogProvider parses back.
            final SimpleDateFormat formatter = new SimpleDateFormat();
            return formatter.format(new Date(IndexReader.lastModified(directory)));
        } 
        catch (IOException e) 
        {
            return "N/A";
        }
    }

    @Override
    public synchronized boolean unlock()
    {
        try 
        {
            // Forcibly releases the directory's write lock; the result is false only when that
            // throws an I/O error.
            IndexWriter.unlock(directory);
            return true;
        } 
        catch (IOException e) 
        {
            return false;
        }
    }

    @Override
    public synchronized boolean delete()
    {
        LOG.debug("Deleting index {}", index.getId());
        
        // The reader and searcher are closed first so their files can be deleted; the provider
        // stays shut down even when deletion fails.
        performShutdown();
        
        if (cleanFiles(location))
        {
            LOG.debug("Index {} is now deleted", index.getId());
            return true;
        }

        LOG.warn("Index {} was not deleted cleanly", index.getId());
        
        return false;
    }

    @Override
    public synchronized boolean migrateFrom(File directory)
    {
        LOG.debug("Migrating index {} from {}", index.getId(), directory);
        
        try
        {
            // this.directory is the provider's own store; the parameter named directory is the
            // newly built index that will replace it.
            if (IndexWriter.isLocked(this.directory))
            {
                LOG.warn("Index {} was locked when attempting migration", index.getId());
                return false;
            }
            
            performShutdown();
            
            // From here on the provider is shut down, so any false return leaves it with no reader
            // or searcher until startup is called.
            if ( !cleanFiles(location) )
            {
                LOG.error("Unable to remove existing index directory {}", location);
                return false;
            }
            
            // The rename moves the new files to location, the same path the Directory field was
            // opened on, so the following startup reads the migrated index.
            if (!directory.renameTo(location))
            {
                LOG.error("Unable to rename new index directory {} to {}", directory, location);
                return false;
            }
            
            performStartup();
            
            LOG.debug("Index {} is now migrated", index.getId());

            return true;
        }
        catch(Exception e)
        {
            LOG.error("Problem migrating index {}", index.getId(), e);
            return false;
        }
    }

    @Override
    public synchronized void startup() throws Exception
    {
        LOG.debug("Starting index {}", index.getId());
        performStartup();
        LOG.debug("Index {} is now started", index.getId());
    }

    @Override
    public synchronized void shutdown()
    {
        LOG.debug("Shutting down index {}", index.getId());
        performShutdown();
        LOG.debug("Index {} is now shutdown", index.getId());
    }

    @Override
    public IndexSearcher getIndexSearcher()
    {
        // Not synchronized; returns whatever searcher is current, which is null while shut down.
        return searcher;
    }
    
    private void performStartup() throws Exception
    {
        if ( reader == null )
        {
            LOG.debug("Opening new reader");
            // After performShutdown the reader is null, so this opens a fresh reader; the true
            // argument makes it read-only.
            reader = IndexReader.open(directory, true);
        }
        else
        {
            final IndexReader newReader = reader.reopen(); // Will either return new reader if changes exist, or same reader if not

            // When reopen found changes, the old reader is closed before it is replaced so its
            // files are released.
            if (newReader == reader)
            {
                LOG.debug("Reopened existing reader");
            }
            else
            {
                LOG.debug("Switching to new reader");
                reader.close();
                reader = newReader;
            }
        }
        
        LOG.debug("Creating new searcher");
        // A new searcher is made on every startup, even when the reader was reused.
        searcher = new IndexSearcher(reader);
    }
    
    /**
     * Each close is tried on its own, so a failing searcher close does not stop the reader close.
     */
    private void performShutdown()
    {
        try
        {
            if ( searcher != null )
            {
                try
                {
                    LOG.debug("Closing searcher");
                    searcher.close();
                }
                catch(Exception e)
                {
                    LOG.warn("Problem closing index searcher for {}", index.getId(), e);
                }
            }
            if ( reader != null )
            {
                try
                {
                    LOG.debug("Closing reader");
                    reader.close();
                }
                catch(Exception e)
                {
                    LOG.warn("Problem closing index reader for {}", index.getId(), e);
                }
            }
        }
        finally
        {
            // Fields are cleared even if a close threw, so the next startup opens a fresh reader
            // instead of reopening a closed one.
            searcher = null;
            reader = null;
        }
    }
    
    /**
     * Deletes the direct entries of the directory and then the directory itself; returns true when
     * nothing is left, including when the directory never existed.
     */
    private boolean cleanFiles(File directory)
    {
        final File[] files = directory.listFiles();
        
        // listFiles gives null when the path is missing or is not a directory, leaving nothing to
        // delete inside.
        if (files != null)
        {
            for(File file : files)
            {
                // Stops at the first entry that cannot be deleted, such as a non-empty
                // subdirectory, and leaves the remaining files in place.
                if (file.delete() == false)
                    return false;
            }
        }
        
        if (directory.exists())
        {
            if (directory.delete() == false)
                return false;
        }
        
        return true;
    }
    
    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this);
    }
}
