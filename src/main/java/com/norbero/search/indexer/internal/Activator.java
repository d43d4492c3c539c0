/*
 * Drives the index engine through the OSGi bundle lifecycle. The constructor builds the keyword
 * field names and their weights, and start opens a tracker that waits for a CronService. When a
 * CronService appears, the tracker creates an index factory over a .index directory and registers
 * it, along with a search request processor, console commands and a log provider, then tracks an
 * HttpService to mount the index servlet. Removing the CronService unregisters these in reverse
 * order and shuts the factory down, and stop closes the cron tracker, which triggers that removal.
 */
package com.norbero.search.indexer.internal;

import com.norbero.search.indexer.SearchService;
import com.norbero.search.indexer.internal.processor.SearchProcessor;
import com.norbero.search.indexer.internal.search.SearchServiceImpl;
import com.norbero.server.log.ILogProvider;
import com.norbero.server.processor.IRequestProcessor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServlet;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.ow2.aspirerfid.common.cron.CronService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator implements BundleActivator {

	// logging
	protected static final Logger LOG = LoggerFactory
	.getLogger(Activator.class);
	
	// The plug-in ID
	public static final String PLUGIN_ID = "com.norbero.server.index";

	// Number of levels of keywords to enable
	public static final int KEYWORD_LENGTH = 5;
	
	// Default level
	public static final int DEFAULT_LEVEL = 4;

	
	// The shared instance
	private static Activator activator;

	/**
	 * Keyword field names keywords_1 to keywords_5, one per level, handed to SearchServiceImpl
	 * together with weights.
	 */
	private String[] fields;

	/**
	 * Boost per keyword field, keyed by the names in fields; the constructor derives the values.
	 */
	private Map<String, Float> weights;

	private ServiceTracker cronServiceTracker;

	/**
	 * Created only when a CronService arrives and set back to null when it leaves, so it is null
	 * before that.
	 */
	private ServiceTracker httpServiceTracker;

	
	/**
	 * The constructor
	 */
	public Activator() {
		this.fields = new String[KEYWORD_LENGTH];
		this.weights = new HashMap<String, Float>();
		for ( int i = 0; i < KEYWORD_LENGTH; i++ ) {
			this.fields[i] = "keywords_" + (i + 1);
			// Weight is 25 - ((i + 1) * 5 - 1): keywords_1 gets 21, keywords_2 gets 16, then 11
			// and 6, and keywords_5 gets 1, so lower levels weigh more.
			this.weights.put(this.fields[i], new Float(KEYWORD_LENGTH * 5) - (((i + 1) * KEYWORD_LENGTH) - 1));
		}
		// The static field holds the most recently constructed activator, and getInstance returns
		// null until one exists.
		activator = this;
	}

	public static Activator getInstance() {
		return activator;
	}
	
	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(final BundleContext context) throws Exception {
		LOG.debug("Starting Weave Index Engine v" + context.getBundle().getHeaders().get("Bundle-Version"));
		
		final IPath platformPath = Platform.getLocation();
		// Index data is stored in a .index folder under the platform instance location.
		final IPath rootPath = platformPath.append(".index");

		final File indexPath = rootPath.toFile(); 		
		LOG.debug("Indexes stored at {}", indexPath.getAbsolutePath());
		
		// Get the CronService which should initialise the provider, this will wait for the cron service to appear
		this.cronServiceTracker = new ServiceTracker(context, CronService.class.getName(), new ServiceTrackerCustomizer() {
			// These are kept so that removedService can unregister each registration when the
			// CronService goes away.
			private ServiceRegistration searchRegistration;
			private ServiceRegistration commandProviderRegistration;
			private ServiceRegistration logProviderRegistration;
			private ServiceRegistration indexFactoryRegistration;
			private IndexManagedServiceFactory indexServiceFactory;

			/** {@inheritDoc} */
			public Object addingService(final ServiceReference ref) {
				final CronService cs = (CronService) context.getService(ref);
				
				// A new provider factory over the same index path is built each time a CronService
				// arrives.
				final IndexProviderFactory indexProviderFactory = new IndexProviderFactoryImpl(indexPath); 
				
				// Create the provider
				Properties properties = new Properties();
				properties.put("service.pid", "com.norbero.server.index");
				// This one factory object is registered under three interfaces, and it is also
				// passed twice to the command provider and to the servlet.
				this.indexServiceFactory = new IndexManagedServiceFactory(context, cs, indexProviderFactory);	// Create a new index factory
				// The service.pid property is the standard key by which Configuration Admin
				// delivers factory configurations to a ManagedServiceFactory.
				this.indexFactoryRegistration = context.registerService(new String[] {ManagedServiceFactory.class.getName(), IndexProviderAdmin.class.getName(), IndexProviderRegistry.class.getName()}, this.indexServiceFactory, properties);
			
				// Register the search service
				final SearchService searchService = new SearchServiceImpl(this.indexServiceFactory, fields, weights);
				// A fresh Properties object is used so that service.pid does not end up on the
				// request processor registration.
				properties = new Properties();
				properties.setProperty("request.id", "com.norbero.IndexSearch");
				properties.setProperty("request.format", "json");
				final IRequestProcessor searchProcessor = new SearchProcessor(context, searchService);
				this.searchRegistration = context.registerService(IRequestProcessor.class.getName(), searchProcessor, properties);
				
				// Register the commmands
				final CommandProvider commandProvider = new IndexCommandProvider(this.indexServiceFactory, this.indexServiceFactory, searchService);
				// The command provider is registered with null properties, so it has none.
				this.commandProviderRegistration = context.registerService(CommandProvider.class.getName(), commandProvider, null);
				
				// Register the log providver
				final ILogProvider logProvider = new IndexLogProvider(this.indexServiceFactory);
				properties = new Properties();
				properties.put("id", logProvider.getId());
				this.logProviderRegistration = context.registerService(ILogProvider.class.getName(), logProvider, properties);
				
				// Wait for the http service
				httpServiceTracker = new ServiceTracker(context, HttpService.class.getName(), new ServiceTrackerCustomizer() {
					/** {@inheritDoc} */
					public Object addingService(final ServiceReference ref) {
						// On failure the reference is released and null is returned, so the
						// tracker does not track that HttpService and never calls removedService
						// for it.
						try {
							final HttpServlet indexServlet = new IndexServlet(indexServiceFactory, indexServiceFactory);
							final HttpService svc = (HttpService) context.getService(ref);
							// Mounted at /server/index with the default HTTP context and no init
							// parameters.
							svc.registerServlet("/server/index", indexServlet, null, null);
							return svc;
						}
						catch ( final Exception ex ) {
							LOG.warn("Unable to register index servlet", ex);
							context.ungetService(ref);
							return null;
						}
					}

					/** {@inheritDoc} */
					public void modifiedService(final ServiceReference ref, final Object svc) {
					}

					/** {@inheritDoc} */
					public void removedService(final ServiceReference ref, final Object svc) {
						final HttpService http = (HttpService) svc;
						// The servlet is unmounted before the service reference is released.
						http.unregister("/server/index");
						context.ungetService(ref);
					}
				});
				// Opened inside addingService, so the servlet can only be mounted after the index
				// factory exists.
				httpServiceTracker.open();

				// Returning the CronService makes the tracker keep it and pass it to
				// removedService later.
				return cs;
			}

			/** {@inheritDoc} */
			public void modifiedService(final ServiceReference ref, final Object service) {
			}

			/** {@inheritDoc} */
			public void removedService(final ServiceReference ref, final Object service) {
				// stop the httpServiceTracker
				if ( httpServiceTracker != null ) {
					// Closing the http tracker calls its removedService for any tracked
					// HttpService, so the servlet is unmounted before the factory shuts down.
					httpServiceTracker.close();
					httpServiceTracker = null;
				}
				
				// Registrations are removed in reverse order of creation, and the factory is shut
				// down last.
				this.logProviderRegistration.unregister();
				this.commandProviderRegistration.unregister();
				this.searchRegistration.unregister();
				this.indexFactoryRegistration.unregister();
				this.indexServiceFactory.shutdown();
				context.ungetService(ref);
			}
			
		});
		this.cronServiceTracker.open();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(final BundleContext context) throws Exception {
		LOG.debug("Stopping Weave Index Engine");

		// Closing the tracker runs removedService for a tracked CronService, which tears down
		// everything that addingService registered.
		this.cronServiceTracker.close();
	}

	/**
	 * @return the fields
	 */
	public String[] getFields() {
		// Returns the field itself rather than a copy.
		return this.fields;
	}

	/**
	 * @return the weights
	 */
	public Map<String, Float> getWeights() {
		return this.weights;
	}

}
