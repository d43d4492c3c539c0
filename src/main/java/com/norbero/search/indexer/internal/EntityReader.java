/*
 * Streams every row of one data definition into a FeatureIterator. execute looks up the
 * IDataGenerator service whose id property matches the definition. It generates with an empty
 * context that asks for all rows from row 0 with the key included, and passes each row on using
 * its first column as the key. It returns the number of rows passed on, or 0 when no generator
 * matches, the filter is invalid, or generation fails with a DataGenerationException or
 * IOException. The result and the service reference are released in finally blocks.
 */
package com.norbero.search.indexer.internal;

import com.norbero.search.indexer.FeatureIterator;
import com.norbero.server.data.DataGenerationException;
import com.norbero.server.data.IDataContext;
import com.norbero.server.data.IDataGenerator;
import com.norbero.server.data.IDataResult;
import com.norbero.server.data.IDataRow;

import java.io.IOException;
import java.util.Collection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Reads a datadefinition for an entity
 * 
 */
public class EntityReader {
	private static final Logger LOG = LoggerFactory.getLogger(EntityReader.class);

	private final BundleContext bundleContext;
	private final String datadefinition;
	
	public EntityReader(final BundleContext context, final String datadefinition) {
		this.bundleContext = context;
		this.datadefinition = datadefinition;
	}

	public int execute(final FeatureIterator featureIterator) throws Exception {
		
		// The definition id is inserted into the LDAP filter as it is, so a value containing
		// parentheses produces an invalid filter, which ends in the InvalidSyntaxException branch
		// and a return of 0.
		String filter = "(id=" + datadefinition + ")";
		try {
			ServiceReference[] serviceReferences = bundleContext.getServiceReferences(IDataGenerator.class.getName(), filter);
			if ( serviceReferences != null && serviceReferences.length > 0 ) {
				// If several services share the id, only the first reference returned is used.
				final IDataGenerator generator = (IDataGenerator) bundleContext.getService(serviceReferences[0]);
				try {
					IDataContext dataContext = new EmptyDataContext(); 
					LOG.debug("Reading data definition {}", this.datadefinition);
					IDataResult result = generator.generate(dataContext);
					try {
						int count = 0;
						Object key = null;
						IDataRow row = null;
						long st = System.currentTimeMillis();
						while ( result.hasNext() ) {
							row = result.next();
							// Column 0 is taken as the key, which matches the EmptyDataContext
							// below asking for the key to be included.
							key = row.getContent(0);		
							featureIterator.next(key, row);
							count++;
							// Progress is logged after every 10,000 rows.
							if ( count % 10000 == 0 ) {
								LOG.debug("Indexed {} features", count);
							}
						}
						
						LOG.debug("Finished reading data definition {}", this.datadefinition);
						
						long et = System.currentTimeMillis();

						// The rate is count divided by elapsed seconds: 50,000 rows in 2,000 ms
						// gives 25000.0. If the loop takes 0 ms, the divisor is 0.0 and the logged
						// rate is Infinity, or NaN when no rows were read.
						LOG.debug("Total time to add {} from {} to index {}ms, {}f/s", new Object[]{count, datadefinition, (et - st), (double)count/((double)(et - st)/1000.0)});
						
						return count;
					}
					finally {
						// The result is closed here, before the outer finally releases the
						// generator service.
						result.close();
					}
				}
				catch ( final DataGenerationException dgex ) {
					// Exceptions of other types, including those thrown by the iterator, are not
					// caught here; they propagate after the result and service have been released.
					LOG.error("Unable to communicate with db", dgex);
				}
				catch ( final IOException ioex ) {
					LOG.error("Unable to connect to db", ioex);
				}
				finally {
					this.bundleContext.ungetService(serviceReferences[0]);
				}
			}
		}
		catch ( final InvalidSyntaxException isex ) {
			LOG.warn("Unable to locate data definition", isex);
		}
		
		return 0;
	}
	
	/**
	 * Context with no attributes, filters, ids or sort order, starting at row 0 with a row count
	 * of Integer.MAX_VALUE and the key included.
	 */
	private static class EmptyDataContext implements IDataContext {

		/* (non-Javadoc)
		 * @see com.norbero.server.data.IDataContext#getAttributes()
		 */
		@Override
		public String[] getAttributes() {
			return new String[]{};
		}

		/* (non-Javadoc)
		 * @see com.norbero.server.data.IDataContext#getFilterAttribute()
		 */
		@Override
		public String[] getFilterAttribute() {
			return null;
		}

		/* (non-Javadoc)
		 * @see com.norbero.server.data.IDataContext#getFilterValue()
		 */
		@Override
		public String[] getFilterValue() {
			return null;
		}

		/* (non-Javadoc)
		 * @see com.norbero.server.data.IDataContext#getIds()
		 */
		@Override
		public Collection<String> getIds() {
			return null;
		}

		/* (non-Javadoc)
		 * @see com.norbero.server.data.IDataContext#getRowCount()
		 */
		@Override
		public int getRowCount() {
			return Integer.MAX_VALUE;
		}

		/* (non-Javadoc)
		 * @see com.norbero.server.data.IDataContext#getSortAttribute()
		 */
		@Override
		public String[] getSortAttribute() {
			return null;
		}

		/* (non-Javadoc)
		 * @see com.norbero.server.data.IDataContext#getSortDirection()
		 */
		@Override
		public SortDirection[] getSortDirection() {
			return null;
		}

		/* (non-Javadoc)
		 * @see com.norbero.server.data.IDataContext#getStartRow()
		 */
		@Override
		public int getStartRow() {
			return 0;
		}

		/* (non-Javadoc)
		 * @see com.norbero.server.data.IDataContext#includeKey()
		 */
		@Override
		public boolean includeKey() {
			return true;
		}
		
	}
}
