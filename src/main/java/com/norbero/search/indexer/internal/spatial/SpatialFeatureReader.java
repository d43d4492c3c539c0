/*
 * Reads GeoTools features for one entity and passes each id, together with its feature or feature
 * collection, to a FeatureIterator callback, returning how many were passed. When engine, type
 * name and key are all null, every spatial mapping of the entity is visited and the mapping is
 * combined with the optional filter. Otherwise any missing values are taken from the entity's
 * mappings and a single data store is read. processFeatures first scans the key column to see
 * whether ids repeat. Unique ids are then streamed one feature at a time, while repeated ids are
 * queried once per distinct id and passed as collections.
 */
package com.norbero.search.indexer.internal.spatial;

import com.norbero.search.indexer.FeatureIterator;
import com.norbero.server.progress.ProgressMeter;
import com.norbero.server.spatial.ISpatialMapping;
import com.norbero.server.spatial.utils.DataStoreIterator;
import com.norbero.server.spatial.utils.EntityIterator;
import com.norbero.server.spatial.utils.FilterUtils;
import com.norbero.server.spatial.utils.IDataStoreIteration;
import com.norbero.server.spatial.utils.IEntityIteration;
import com.norbero.server.spatial.utils.IFeatureIteration;
import com.norbero.server.spatial.utils.ISpatialMappingIteration;
import com.norbero.server.spatial.utils.SpatialMappingIterator;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.geotools.data.DataStore;
import org.geotools.data.DefaultQuery;
import org.geotools.data.FeatureSource;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.factory.GeoTools;
import org.geotools.feature.FeatureCollection;
import org.opengis.feature.Feature;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.expression.Expression;
import org.opengis.filter.expression.PropertyName;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpatialFeatureReader {

	// --------------------------------------------------------------------------------------------
	// Class Fields
	// --------------------------------------------------------------------------------------------
	
	private static final Logger LOG = LoggerFactory.getLogger(SpatialFeatureReader.class);

	// --------------------------------------------------------------------------------------------
	// Instance Fields
	// --------------------------------------------------------------------------------------------
	
	private final BundleContext context;
	private final String entity;
	/**
	 * spatialEngine, typeName and key may each be null; execute then resolves the missing ones
	 * from the entity's mappings.
	 */
	private final String spatialEngine;
	private final String typeName;
	private final String key;
	/**
	 * Optional filter text, parsed by FilterUtils.getFilter; null adds no restriction of its own.
	 */
	private final String filter;
	
	// --------------------------------------------------------------------------------------------
	// Constructors
	// --------------------------------------------------------------------------------------------

	public SpatialFeatureReader(
			final BundleContext context,
			final String entity,
			final String spatialEngine,
			final String typeName,
			final String key) 
	{
		// Same as the full constructor with no filter.
		this(context, entity, spatialEngine, typeName, key, null);
	}
	
	
	public SpatialFeatureReader(
			final BundleContext context,
			final String entity,
			final String spatialEngine,
			final String typeName,
			final String key,
			final String filter) 
	{
		this.context = context;
		this.entity = entity;
		this.spatialEngine = spatialEngine;
		this.typeName = typeName;
		this.key = key;
		this.filter = filter;
	}
	
    // --------------------------------------------------------------------------------------------
    // Public Methods
    // --------------------------------------------------------------------------------------------

	public int execute(final FeatureIterator callback) throws Exception {
		
		// This is an array so the anonymous callbacks can set the result. A callback that fails
		// adds nothing to it.
		final int[] count = new int[1];
		
		// All three null selects the path that reads every mapping of the entity.
		if (this.spatialEngine == null && this.typeName == null && this.key == null) {
			final EntityIterator ei = new EntityIterator(this.context);
			ei.iterate(this.entity, new IEntityIteration() {
			
				@Override
				public void onEntity(final String entity, final ISpatialMapping mapping, final DataStore dataStore, final ProgressMeter monitor) throws IOException {
					try {
						// With no filter text, Filter.INCLUDE is used, so only the mapping's part
						// restricts the features.
						final Filter filter = FilterUtils.and(
								SpatialFeatureReader.this.filter == null ? Filter.INCLUDE : FilterUtils.getFilter(SpatialFeatureReader.this.filter),
								mapping);
						// Counts are summed across mappings: results of 40 and 60 give 100. A
						// mapping that throws is logged, adds nothing, and the remaining mappings
						// still run.
						count[0] += SpatialFeatureReader.this.processFeatures(
								callback, mapping.getTypeName(), mapping.getKey(), filter, dataStore);
					}
					catch(Exception ex) {
						LOG.error("Unable to process index features", ex);
					}
				}
				
			}, null);
		}
		else {
			// An array so the anonymous callback below can write the resolved values.
			final String[] data = new String[] { 
				this.spatialEngine, this.typeName, this.key
			};
			
			// Mappings are consulted only when at least one value is missing.
			if (this.spatialEngine == null || this.typeName == null || this.key == null) {
				final SpatialMappingIterator smi = new SpatialMappingIterator(this.context);
				smi.iterate(this.entity, new ISpatialMappingIteration() {
				
					@Override
					public void onSpatialMapping(final String entity, final ISpatialMapping mapping, final ProgressMeter monitor)
							throws IOException {
						// Only null slots are filled, so given values win: if just the engine is
						// given, typeName and key come from the mapping.
						data[0] = data[0] == null ? mapping.getSpatialEngine() : data[0];
						data[1] = data[1] == null ? mapping.getTypeName() : data[1];
						data[2] = data[2] == null ? mapping.getKey() : data[2];
						// Asks the monitor to abort after the first mapping is seen.
						if (monitor != null)
							monitor.abort();
					}
				}, null);
			}
			
			final String resolvedEngine = data[0];
			final String resolvedTypeName = data[1];
			final String resolvedKey = data[2];			
			final DataStoreIterator dsi = new DataStoreIterator(this.context);
			dsi.iterate(resolvedEngine, resolvedTypeName, new IDataStoreIteration() {
			
				@Override
				public void onDataStore(final String spatialEngine, final String typeName, final DataStore dataStore, final ProgressMeter monitor) 
					throws IOException 
				{
					try {
						// Unlike the all-mappings path, no mapping restriction is added here, and
						// a null filter reaching processFeatures is treated as INCLUDE.
						final Filter filter = FilterUtils.getFilter(SpatialFeatureReader.this.filter);
						// This assigns rather than adds, so if several stores are reported, the
						// count of the last one is returned.
						count[0] = SpatialFeatureReader.this.processFeatures(
								callback, resolvedTypeName, resolvedKey, filter, dataStore);
					}
					catch(Exception ex) {
						LOG.error("Unable to process index features", ex);
					}
				}
				
			}, null);				
		}	
		
		// Stays 0 when nothing was read or every callback failed.
		return count[0];
	}

	// --------------------------------------------------------------------------------------------
	// Private Methods
	// --------------------------------------------------------------------------------------------

	private int processFeatures(
			final FeatureIterator callback,
			final String typeName, 
			final String key, 
			final Filter filter,
			final DataStore dataStore) 
		throws IOException, Exception
	{
		final FeatureSource<SimpleFeatureType, SimpleFeature> fs = 
				dataStore.getFeatureSource(typeName);

		final SimpleFeatureType schema = fs.getSchema();
		// A missing key column throws here, and execute's callbacks catch and log this.
		if (schema.getDescriptor(key) == null) {
			throw new Exception(
				"Indexer Key column " + key + " doesn't exist in " + typeName);
		}
		
		Filter filterOrInclude = filter == null ? Filter.INCLUDE : filter;
		// The first pass reads only the key column, so ids can be checked for repeats cheaply.
		final com.norbero.server.spatial.utils.FeatureIterator fi = new com.norbero.server.spatial.utils.FeatureIterator(dataStore, typeName, filterOrInclude, new String[] { key });
		final Set<String> ids = new HashSet<String>();
		final IdCollector idCollector = new IdCollector(key, ids);
		fi.iterate(idCollector, null);
		// For keys "1", "2", "2", three ids are counted but the set holds two, so the non-unique
		// path runs two queries.
		if (idCollector.isUnique()) {
			final UniqueFeatureIteration ufi = new UniqueFeatureIteration(callback, key);
			// The second pass also reads the default geometry so the callback receives it with
			// each feature.
			final com.norbero.server.spatial.utils.FeatureIterator fi2 = new com.norbero.server.spatial.utils.FeatureIterator(dataStore, typeName, filterOrInclude, new String[] { key, schema.getGeometryDescriptor().getLocalName() });
			fi2.iterate(ufi, null);
			// Only features with a non-null key are counted.
			return ufi.count();
		}
		else {
			// When ids repeat, the features for each distinct id that pass the filter are queried
			// separately and passed as one collection.
			FeatureProcessor fp = new NonUniqueFeatureProcessor(callback, fs, key, ids, filterOrInclude);
			return fp.process();
		}		
	}

	// --------------------------------------------------------------------------------------------
	// Nested Classes
	// --------------------------------------------------------------------------------------------

	private abstract class FeatureProcessor {
		
		/**
		 * State shared by processors: the callback to feed, the source to query, the key column,
		 * and the distinct ids gathered in the first pass.
		 */
		protected final FeatureIterator callback;
		protected final FeatureSource<SimpleFeatureType, SimpleFeature> fs;
		protected final String key;
		protected final Set<String> ids;

		public FeatureProcessor(
				final FeatureIterator callback,
				final FeatureSource<SimpleFeatureType, SimpleFeature> fs,
				final String key,
				final Set<String> ids) 
		{
			super();
			this.callback = callback;
			this.fs = fs;
			this.key = key;
			this.ids = ids;
		}
		
		abstract int process() throws Exception; 
	}
	
	/**
	 * Passes each feature from the second pass to the callback with its raw key value as the id.
	 */
	private class UniqueFeatureIteration implements IFeatureIteration {

		private final FeatureIterator callback;
		private final String key;
		private int count;
		private int nullCount;
		
		public UniqueFeatureIteration(
				final FeatureIterator callback,
				final String key) 
		{
			super();
			this.callback = callback;
			this.key = key;
			this.count = 0;
			this.nullCount = 0;
		}
	
		public int count() {
			return this.count;
		}

		@Override
		public void onFeature(final Feature feature, final ProgressMeter monitor) throws IOException {
			try {
				// If the key property is absent, prop is null and the resulting exception goes to
				// the monitor like any other.
				final Property prop = feature.getProperty(this.key);
				final Object id = prop.getValue();
				// Features with a null key are tallied in nullCount and never reach the callback.
				if (id != null) {
					this.callback.next(
						id, feature);
					this.count++;
					if (this.count % 10000 == 0)
						LOG.debug("Indexed {} features", this.count);
				}
				else {
					this.nullCount++;
				}
			}
			catch(Exception ex) {
				// A failure is handed to the monitor instead of being thrown, and the feature is
				// not counted.
				monitor.exception(ex);
			}
		}
	}
	
	/**
	 * Handles sources where ids repeat by querying the features of each distinct id and passing
	 * them as one collection.
	 */
	private class NonUniqueFeatureProcessor extends FeatureProcessor {
		
		private final Filter filter;
		
		// ----------------------------------------------------------------------------------------
		// Constructors
		// ----------------------------------------------------------------------------------------
		
		public NonUniqueFeatureProcessor(
				final FeatureIterator callback,	
				final FeatureSource<SimpleFeatureType, SimpleFeature> fs,
				final String key,
				final Set<String> ids,
				final Filter filter) 
		{
			super(callback, fs, key, ids);
			this.filter = filter;
		}
		
		// ----------------------------------------------------------------------------------------
		// FeatureProcessor Implementation
		// ----------------------------------------------------------------------------------------
		
		@Override
		int process() throws Exception {
			
			final String typeName = this.fs.getName().getLocalPart();
			LOG.debug("Indexing {} non-unique features from {} based on {}", new Object[] { this.ids.size(), typeName, this.key });
			final String geomName = this.fs.getSchema().getGeometryDescriptor().getLocalName();
			// One query object is reused, and only its filter changes for each id.
			final DefaultQuery gq = new DefaultQuery(typeName);
			gq.setPropertyNames(new String[] {this.key, geomName});
			final FilterFactory2 filterFactory = CommonFactoryFinder.getFilterFactory2(GeoTools.getDefaultHints());
			final PropertyName name = filterFactory.property(this.key);
			
			final long st = System.currentTimeMillis();
			int count = 0;
			try {
				for (final String id : this.ids) {
					final Expression le = filterFactory.literal(id);
					final Filter ef = filterFactory.equals(name, le);
					// A feature is included only if it passes the caller's filter and its key
					// equals the current id.
					gq.setFilter(filterFactory.and(this.filter, ef));
					FeatureCollection<SimpleFeatureType, SimpleFeature> gfc = fs.getFeatures(gq);
					// The callback gets the id string and its collection, so count is the number
					// of distinct ids, not features.
					this.callback.next(id, gfc);
					count++;
					if ((count % 1000) == 0)
						LOG.debug("Indexed {} features", count);
				}
			}
			finally {
				// Runs even when the loop fails; 500 ids in 2000 ms logs 250 f/s, and with zero
				// elapsed time the double division gives Infinity or NaN rather than throwing.
				final long et = System.currentTimeMillis();
				LOG.debug("Index completed for {} of {} features in {}ms, {}f/s", new Object[] { 
					typeName, 
					count, 
					et - st, 
					(double)count / ((double)(et - st) / 1000D) 
				});
			}
			
			return count;
		}
	}

	/**
	 * First-pass visitor that collects the distinct non-blank ids and counts how many it saw.
	 */
	private class IdCollector implements IFeatureIteration {
		
		private final Collection<String> ids;
		private final String key;
		private int count;
		
		public IdCollector(
				final String key, 
				final Collection<String> ids) {
			super();
			this.ids = ids;
			this.key = key;
			
			this.count = 0;
		}
		
	    @Override
		public void onFeature(final Feature feature, final ProgressMeter monitor) throws IOException {
			final Property p = feature.getProperty(this.key);
			Object v = p.getValue();
			if (v != null) {
				// Numbers are normalised through longValue, so 7 and 7.0 both become "7", and 7.9
				// also becomes "7".
				String id = v instanceof Number ? Long.toString(((Number)v).longValue()) : v.toString();
				// Blank ids, like null ones, are neither counted nor stored.
				if (id.trim().length() > 0) {
					count++;
					ids.add(id);
				}
			}
		}   
	    
	    /**
	     * Equal totals mean no non-blank id appeared twice; an empty source counts as unique.
	     */
	    public boolean isUnique() {
	    	if (this.count == this.ids.size()) {
	    		return true;
	    	}
	    	else {
	    		return false;
	    	}
	    }
	}
}
