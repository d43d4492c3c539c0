package com.norbero.search.indexer.internal.data;

import com.norbero.search.indexer.DataDefinitionIterator;
import com.norbero.server.data.DataGenerationException;
import com.norbero.server.data.IDataContext;
import com.norbero.server.data.IDataGenerator;
import com.norbero.server.data.IDataResult;
import com.norbero.server.data.IDataRow;
import com.norbero.server.data.IMetaData;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read all the data from a specified definition and pass the data
 * to a provided processor
 * 
 */
public class DataDefinitionReader {

	/** The log */
	private static final Logger LOG = LoggerFactory.getLogger(DataDefinitionReader.class);
	
	/** The bundle context used to get the data generator service */
	private final BundleContext bundleContext;
	
	/** The id of the data definition */
	private final String dataDefinition;
	
	public DataDefinitionReader(final BundleContext bundleContext, final String dataDefinition) {
		this.bundleContext = bundleContext;
		this.dataDefinition = dataDefinition;
	}
	
	/**
	 * Read all rows from the configured data definition.
	 * Pass each row to the specified document iterator for processing
	 * 
	 * @param iterator Used to process all data.
	 * @return The number of rows with an id that were processed, or 0 on failure
	 * @throws Exception on error
	 */
	public int execute(final DataDefinitionIterator iterator) throws Exception {
		
		// This is an OSGi LDAP-style filter; for example, a definition "parcels" gives
		// "(id=parcels)". A value that breaks the filter syntax ends in InvalidSyntaxException,
		// and 0 is returned.
		final String filter = new StringBuilder("(id=").append(dataDefinition).append(")").toString();
		try {
			final ServiceReference[] serviceReferences = this.bundleContext.getServiceReferences(IDataGenerator.class.getName(), filter);
			if (serviceReferences != null && serviceReferences.length > 0) {
				// Only the first matching service is used. It is released in the finally below
				// whatever the outcome.
				final IDataGenerator generator = (IDataGenerator) this.bundleContext.getService(serviceReferences[0]);
				try {
					final IDataContext dataContext = new EmptyDataContext();
					
					LOG.debug("Reading data definition {}", this.dataDefinition);
					
					// generate all the data
					final IDataResult result = generator.generate(dataContext);
					try {
						final IMetaData metadata = result.getMetaData();
						
						// Holds every distinct non-null id seen, so memory grows with the number
						// of distinct ids.
						final Set<Object> processed = new HashSet<Object>();
						int count = 0, nullCount = 0;
						final long st = System.currentTimeMillis();
						// Iterate over all rows
						while(result.hasNext()) {
							final IDataRow row = result.next();
							// Column 0 is taken as the id, which relies on the context asking for
							// the key.
							final Object id = row.getContent(0);
							
							if (id == null) {
								// no point continuing, we can't build a document
								// without an id.
								nullCount++;
								continue;
							}
							
							// work out if we have to handle duplicates
							// this is done by adding the previous ids
							// to a set to check for duplicates.
							boolean isDup = processed.contains(id);
							// The first row for an id is not a duplicate, and every later row with
							// an equal id is. This lets the writer merge later rows into the
							// document from the first.
							if (!isDup) {
								processed.add(id);
							}
							
							iterator.next(id, row, metadata, isDup);
							// Duplicate rows are counted too. Rows with a null id are counted only
							// in nullCount.
							count++;
							
							// only log every n.
							if (count % 10000 == 0) {
								LOG.debug("Indexed {} features", count);
							}
						}
						LOG.debug("Finished reading data definition {}", this.dataDefinition);
						final long et = System.currentTimeMillis();
						
						// The rate divides by elapsed seconds. Under one millisecond elapsed, the
						// double division gives Infinity or NaN rather than an exception.
						LOG.debug("Total time to add {} from {} to index {}ms, {}f/s, ignored {} others with null ids", count, dataDefinition, (et - st), (count / ((et - st) / 1000D)), nullCount);
						// Returning here still runs both finally blocks: the result is closed,
						// then the service is released.
						return count;
					} finally {
						result.close();
					}
				} catch (DataGenerationException dgex) {
					// Generation and I/O failures are logged and fall through to return 0. Other
					// exceptions, including those from the iterator, propagate.
					LOG.error("Unable to communicate with db", dgex);
				} catch (IOException ioex) {
					LOG.error("Unable to connect to db", ioex);
				} finally {
					this.bundleContext.ungetService(serviceReferences[0]);
				}
			} else {
				LOG.error("Index missing data definition {}", this.dataDefinition);
			}
		} catch (InvalidSyntaxException isex) {
			LOG.warn("Unable to locate data definition", isex);
		}
		return 0;
	}
	
	
	/**
	 * The context to pass to the data generator. This will always
	 * generate all required content.
	 * 
	 */
	private static class EmptyDataContext implements IDataContext {
		/**
		 * @see com.norbero.server.data.IDataContext#getAttributes()
		 */
		@Override
		public String[] getAttributes() {
			return null;
		}

		/**
		 * @see com.norbero.server.data.IDataContext#getFilterAttribute()
		 */
		@Override
		public String[] getFilterAttribute() {
			return null;
		}

		/**
		 * @see com.norbero.server.data.IDataContext#getFilterValue()
		 */
		@Override
		public String[] getFilterValue() {
			return null;
		}

		/**
		 * @see com.norbero.server.data.IDataContext#getIds()
		 */
		@Override
		public Collection<String> getIds() {
			return null;
		}

		/**
		 * @see com.norbero.server.data.IDataContext#getRowCount()
		 */
		@Override
		public int getRowCount() {
			// No row limit below the int range is requested.
			return Integer.MAX_VALUE;
		}

		/**
		 * @see com.norbero.server.data.IDataContext#getSortAttribute()
		 */
		@Override
		public String[] getSortAttribute() {
			return null;
		}

		/**
		 * @see com.norbero.server.data.IDataContext#getSortDirection()
		 */
		@Override
		public SortDirection[] getSortDirection() {
			return null;
		}

		/**
		 * @see com.norbero.server.data.IDataContext#getStartRow()
		 */
		@Override
		public int getStartRow() {
			return 0;
		}

		/**
		 * @see com.norbero.server.data.IDataContext#includeKey()
		 */
		@Override
		public boolean includeKey() {
			// execute reads the id from column 0, so the key has to be included.
			return true;
		}
	}
}
