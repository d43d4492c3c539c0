/*
 * Rebuilds a search index, in full or one part of it, from configured data sources. It runs the
 * geometry, display, keyword and sort stages in that fixed order, and each stage commits through
 * one shared document writer. A full or scheduled build writes into a fresh temporary directory
 * next to the live index, checks the document count and then migrates the result in. Other partial
 * updates write into the live location and restart the provider. The simplifier and centroid
 * services go into one document factory and are released afterwards, and a stage that reads
 * nothing makes build return false.
 */
package com.norbero.search.indexer.internal;

import com.norbero.search.indexer.DataDefinitionIterator;
import com.norbero.search.indexer.DocumentWriter;
import com.norbero.search.indexer.FeatureIterator;
import com.norbero.search.indexer.KeywordFilter;
import com.norbero.search.indexer.internal.config.Display;
import com.norbero.search.indexer.internal.config.Keywords;
import com.norbero.search.indexer.internal.config.Sort;
import com.norbero.search.indexer.internal.data.DataDefinitionReader;
import com.norbero.search.indexer.internal.data.DisplayDatadefinitionIterator;
import com.norbero.search.indexer.internal.data.KeywordDatadefinitionIterator;
import com.norbero.search.indexer.internal.data.SortDatadefinitionIterator;
import com.norbero.search.indexer.internal.document.LuceneDocumentWriter;
import com.norbero.search.indexer.internal.spatial.SpatialEntityDocumentBuilder;
import com.norbero.search.indexer.internal.spatial.SpatialEntityGeometryUpdater;
import com.norbero.search.indexer.internal.spatial.SpatialFeatureReader;
import com.norbero.server.spatial.ICentroidProvider;
import com.norbero.server.spatial.IGeometrySimplifier;
import com.norbero.server.spatial.ISpatialMapper;

import java.io.File;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexBuilder
{
	private static final Logger LOG = LoggerFactory.getLogger(IndexBuilder.class);

	private final BundleContext bundleContext;
	private final IndexProvider index;
	private final IndexBuildType type;
	/**
	 * When true, even a partial build type goes to a temporary directory and is migrated in, as a
	 * full rebuild does.
	 */
	private final boolean scheduled;
	/**
	 * Enables the document count comparison that runs before a temporary build replaces the live
	 * index.
	 */
	private final boolean check;
	
    /**
     * Constructor.
     *
     * @param bundleContext
     * @param index
     * @param type
     * @param scheduled
     */
	public IndexBuilder(BundleContext bundleContext, IndexProvider index, IndexBuildType type, boolean scheduled, boolean check)
	{
		this.bundleContext = bundleContext;
		this.index = index;
		this.type = type;
		this.scheduled = scheduled;
		this.check = check;
	}
	
	/**
	 * Build the index
	 * @return true if the index update completed successfully.
	 */
	public boolean build()
	{
		// The lock check and the two service checks below return before the timing finally block
		// is entered, so these exits log no elapsed time.
		if (index.isLocked())
		{
			LOG.error("Index is locked, it may already be being built. Try again later or remove lock");
			return false;
		}
		LOG.debug("Running index update {} for index {}", type, index.getId());
		long startTime = System.currentTimeMillis();
		// Only service references are taken at this point. The services themselves are fetched
		// once the writer exists and are released in the inner finally block.
		ServiceReference geometrySimplifierReference = bundleContext.getServiceReference(IGeometrySimplifier.class.getName());
		if (geometrySimplifierReference == null)
		{
		    LOG.error("Unable to obtain a geometry simplifier service, index update aborted");
		    return false;
		}
		ServiceReference centroidProviderReference = bundleContext.getServiceReference(ICentroidProvider.class.getName());
		if (centroidProviderReference == null)
		{
		    LOG.error("Unable to obtain a centroid provider service, index update aborted");
		    return false;
		}
		// Document count of the live index before this build, kept for the change check after a
		// temporary build completes.
		int numDocs = index.getNumDocs();
        File buildLocation = null;
		try
		{
		    File indexLocation = index.getLocation();
			// For example, an index with id roads gets a sibling directory named roads- followed
			// by the current time in milliseconds. If mkdirs returns false, for example because
			// the directory already exists, the build stops before any writing.
			if (type == IndexBuildType.ALL || scheduled)
			{
				File parent = indexLocation.getParentFile();
				String tempFilename = index.getId() + "-" + Long.toString(System.currentTimeMillis());
				buildLocation = new File(parent, tempFilename);
				if (!buildLocation.mkdirs())
				{
                    LOG.error("Unable to create temporary index location at {}, index update aborted", buildLocation.getAbsolutePath());
				    return false;
				}
			}
			else
			{
			    // A partial unscheduled update changes the live index files directly, so no
			    // migration happens later.
			    buildLocation = indexLocation;
			}
			try
			{
                // The second argument is true only for a full rebuild. This one writer instance is
                // shared by every stage below and is committed after each stage.
                DocumentWriter documentWriter = new LuceneDocumentWriter(buildLocation, type == IndexBuildType.ALL);
                
                IGeometrySimplifier geometrySimplifier = (IGeometrySimplifier) bundleContext.getService(geometrySimplifierReference); 
                ICentroidProvider centroidProvider = (ICentroidProvider) bundleContext.getService(centroidProviderReference); 
                try
                {
                    // One document factory, holding the entity, weight, CRS and both services, is
                    // shared by all stages.
                    DocumentFactory documentFactory = new DocumentFactory(index.getEntity(), geometrySimplifier, centroidProvider, index.getWeight(), index.getCrs());
                    
                    if (type == IndexBuildType.ALL || type == IndexBuildType.GEOMETRY)
                    {
                        int count = 0;
                        
                        // Try to obtain a spatial mapper for the input entity
                        try
                        {
                            // OSGi LDAP filter that matches spatial mapper services registered
                            // with an entity property equal to this index's entity. An entity
                            // value that makes the filter invalid ends up in the
                            // InvalidSyntaxException handler below.
                            String filter = new StringBuilder("(entity=").append(index.getEntity()).append(")").toString();
                            ServiceReference[] serviceReferences = bundleContext.getServiceReferences(ISpatialMapper.class.getName(), filter);
                            // Any matching mapper selects the spatial reader. A full rebuild then
                            // creates new documents, while a GEOMETRY update uses the geometry
                            // updater instead.
                            if (serviceReferences != null && serviceReferences.length > 0)
                            {
                                LOG.debug("Reading spatial entities for {}", index.getEntity());
                                
                                SpatialFeatureReader reader = new SpatialFeatureReader(bundleContext, index.getEntity(), index.getSpatialEngine(), index.getTypeName(), index.getKey(), index.getFilter());
                                FeatureIterator documentBuilder = type == IndexBuildType.ALL ? new SpatialEntityDocumentBuilder(documentFactory, documentWriter, index.getEntity()) : new SpatialEntityGeometryUpdater(documentFactory, documentWriter, index.getEntity());
                                count = reader.execute(documentBuilder);
                            }
                            else
                            {
                                LOG.debug("Reading non-spatial entities for {}", index.getEntity());
                                
                                // Without a spatial mapper, entities are read through the display
                                // data definition, and the same document builder is used for both
                                // ALL and GEOMETRY.
                                EntityReader reader = new EntityReader(bundleContext, index.getDisplay().getDatadefinition());
                                FeatureIterator documentBuilder = new EntityDocumentBuilder(documentFactory, documentWriter, index.getEntity());
                                count = reader.execute(documentBuilder);
                            }
                            // Returning here does not call abort directly; the inner finally block
                            // aborts the writer instead.
                            if (count == 0)
                            {
                                LOG.error("Entity reader failed to read any entities to index, index update aborted");
                                return false;
                            }
                        }
                        catch (InvalidSyntaxException isex)
                        {
                            LOG.error("Unable to check for spatial mappings", isex);
                            return false;
                        }
                        
                        documentWriter.commit();
                    }
                    // Process the display data definition
                    if (type == IndexBuildType.ALL || type == IndexBuildType.DISPLAY)
                    {
                        Display display = index.getDisplay();
                        // The reader runs the configured data definition, feeds each record to the
                        // iterator and returns the number of records read.
                        DataDefinitionReader reader = new DataDefinitionReader(bundleContext, display.getDatadefinition());
                        
                        DataDefinitionIterator dataDefinitionIterator = new DisplayDatadefinitionIterator(documentFactory, documentWriter, display);
                        int count = reader.execute(dataDefinitionIterator);
                        if (count == 0)
                        {
                            LOG.error("Display reader failed to read any records, index update aborted");
                            documentWriter.abort();
                            return false;
                        }
                        
                        documentWriter.commit();
                    }
                    
                    // Process the keyword data definitions
                    if (type == IndexBuildType.ALL || type == IndexBuildType.KEYWORD)
                    {
                        // True only for the first keyword definition, so that pass replaces
                        // existing keyword content and later passes add to it.
                        boolean replace = true;
                        List<Keywords> kws = index.getKeywords();
                        
                        // Build the required keyword filters
                        KeywordFilter keywordFilter = null;
                        // The filter chain is built inside out. The synonym filter wraps null and
                        // is created only when synonyms are configured, and the street number
                        // filter always wraps whatever came before, so it is the outermost.
                        List<String> syns = index.getSynonyms();
                        if (syns != null && syns.size() > 0)
                        {
                            keywordFilter = new FileSynonymBuilder(index.getSynonyms(), keywordFilter);
                        }
                        keywordFilter = new StreetNumberKeywordFilter(keywordFilter);
                        
                        int count = 0;
                        for (Keywords keywords : kws)
                        {
                            DataDefinitionReader reader = new DataDefinitionReader(bundleContext, keywords.getDatadefinition());
                            DataDefinitionIterator dataDefinitionIterator = new KeywordDatadefinitionIterator(documentFactory, documentWriter, keywords, keywordFilter, replace);
                            
                            count += reader.execute(dataDefinitionIterator);
                            // With exactly one definition, zero records aborts at once. With
                            // several, count is a running total, so an empty definition still
                            // commits and the loop goes on. For example, counts of 0 and then 40
                            // give 40, and the stage succeeds.
                            if ((count == 0) && (kws.size() == 1))
                            {
                                LOG.error("Keyword reader failed to read any records, index update aborted");
                                documentWriter.abort();
                                return false;
                            }
                            
                            documentWriter.commit();
                            
                            // From second iteration onwards the index should not be cleared.
                            replace = false;
                        }
                        // Catches the case where several definitions all read nothing, and also an
                        // empty keyword list, whose count stays 0.
                        if (count == 0)
                        {
                            LOG.error("Keyword reader failed to read any records, index update aborted");
                            documentWriter.abort();
                            return false;
                        }
                    }
                        
                    if (type == IndexBuildType.ALL || type == IndexBuildType.SORT)
                    {
                        Sort sort = index.getSort();
                        // Sort is optional: a null sort configuration skips this stage without
                        // failing the build.
                        if (sort != null)
                        {
                            DataDefinitionReader reader = new DataDefinitionReader(bundleContext, sort.getDatadefinition());
                            DataDefinitionIterator dataDefinitionIterator = new SortDatadefinitionIterator(documentFactory, documentWriter, sort.getValue());
                            int count = reader.execute(dataDefinitionIterator);
                            if (count == 0)
                            {
                                LOG.error("Sort reader failed to read any records, index update aborted");
                                documentWriter.abort();
                                return false;
                            }
                            
                            documentWriter.commit();
                        }
                    }
                    // Reached only when no requested stage returned early, so every stage has
                    // committed before the close.
                    documentWriter.close();
                }
                finally
                {
                    // Each service is released only if getService returned it.
                    if (centroidProvider != null)
                    {
                        bundleContext.ungetService(centroidProviderReference);
                    }
                    if (geometrySimplifier != null)
                    {
                        bundleContext.ungetService(geometrySimplifierReference);
                    }
                    // A stage that failed or returned early leaves the writer open with its lock;
                    // after close() or abort() this does nothing.
                    documentWriter.abort();
                }
                // An in-place update is already written to the live location. The provider's
                // startup is invoked, and the build reports success without any count check.
                if (type != IndexBuildType.ALL && !scheduled)
                {
                    index.startup();
                    return true;
                }
                else
                {
	                // Skipped when check is off or the old index had no documents, which also
	                // avoids dividing by zero. For example, 1000 old and 790 new documents give a
	                // diff of 210 and a ratio of 0.21, which is above 0.2, so the temporary build
	                // is discarded and the live index stays.
	                if (check && numDocs != 0)
	                {
	                    int newDocs = documentWriter.getNumDocs();
	                    int diff = Math.abs(newDocs - numDocs);
	                    double percent = (double) diff / numDocs;
	                    if (percent > 0.2)
	                    {
	                        LOG.warn("Greater than 20% change in number of indexed documents, index not replaced");
	                        return false;
	                    }
	                }
	
	                // migrateFrom moves the temporary directory's content into the live index, and
	                // its boolean result decides the outcome of build.
	                if (!index.migrateFrom(buildLocation))
	                {
	                    LOG.error("Index content replacement failed, index may be invalid");
	                    return false;
	                }
	                return true;
                }
			}
			finally
			{
			    LOG.debug("Index update completed, cleaning up temporary files if any");
			    // Runs on every path through this try block, including early returns and
			    // exceptions, so a temporary directory is removed whether or not it was migrated.
			    cleanup(buildLocation);
			}
		}
		catch (Exception ex)
		{
			// Any exception from a stage, the writer or the migration is logged and turned into
			// false.
			LOG.error("Index generation has failed", ex);
			return false;
		}
		finally
		{
			// Logs the elapsed time for every exit after the lock and service checks.
			long endTime = System.currentTimeMillis();
			LOG.debug("Total time to process index {} {}ms", index.getId(), (endTime - startTime));
		}
	}
	
    private void cleanup(File buildLocation)
    {
        // Only a temporary build directory is deleted; an in-place update shares the live
        // location, so that is never touched here. The files directly inside are deleted first
        // because File.delete fails on a non-empty directory, and the delete results are ignored.
        if ((type == IndexBuildType.ALL || scheduled) && buildLocation != null && buildLocation.exists())
        {
            File[] files = buildLocation.listFiles();
            if (files != null)
            {
                for (File file : files)
                {
                    @SuppressWarnings("unused")
                    boolean deleted = file.delete();
                }
            }
            @SuppressWarnings("unused")
            boolean deleted = buildLocation.delete();
        }
    }
}
