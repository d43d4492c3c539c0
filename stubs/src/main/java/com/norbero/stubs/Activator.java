// Stand-in for the platform's services that the index bundle looks up or is called by: cron, centroid,
// simplifier, CSV data definitions, the CSV spatial engine, the status page and the request route.
package com.norbero.stubs;

import com.norbero.server.data.IDataGenerator;
import com.norbero.server.spatial.ICentroidProvider;
import com.norbero.server.spatial.IGeometrySimplifier;
import com.norbero.server.spatial.ISpatialMapper;
import com.norbero.server.spatial.ISpatialMapping;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.simplify.DouglasPeuckerSimplifier;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Hashtable;

import org.geotools.data.DataStore;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.ow2.aspirerfid.common.cron.CronService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every NAME.csv in the folder of the framework property norbero.data.dir is the data definition
 * NAME; one with a wkt column is also feature type NAME of the spatial engine "csv", mapped to the
 * entity NAME with column 0 as key.
 */
public class Activator implements BundleActivator {
	public static final String DATA_DIR = "norbero.data.dir";
	public static final String ENGINE = "csv";
	private static final Logger LOG = LoggerFactory.getLogger(Activator.class);

	private Cron cron;
	private ServiceTracker http;

	@Override
	public void start(final BundleContext context) throws Exception {
		this.cron = new Cron();
		context.registerService(CronService.class.getName(), this.cron, null);
		context.registerService(ICentroidProvider.class.getName(), new ICentroidProvider() {
			@Override
			public Geometry getCentroid(final Geometry geometry) {
				return geometry.getCentroid();
			}
		}, null);
		context.registerService(IGeometrySimplifier.class.getName(), new IGeometrySimplifier() {
			@Override
			public Geometry simplify(final Geometry geometry) {
				return DouglasPeuckerSimplifier.simplify(geometry, 0.0);
			}
		}, null);
		registerData(context, new File(context.getProperty(DATA_DIR) == null ? "data" : context.getProperty(DATA_DIR)));
		this.http = new ServiceTracker(context, HttpService.class.getName(), null) {
			@Override
			public Object addingService(final ServiceReference reference) {
				final HttpService service = (HttpService) super.addingService(reference);
				try {
					service.registerServlet("/server/status", new StatusServlet(context), null, null);
					service.registerServlet("/server/request", new RequestServlet(context), null, null);
				}
				catch (final Exception ex) {
					LOG.warn("Unable to register the status page and request route", ex);
				}
				return service;
			}

			@Override
			public void removedService(final ServiceReference reference, final Object service) {
				((HttpService) service).unregister("/server/status");
				((HttpService) service).unregister("/server/request");
				super.removedService(reference, service);
			}
		};
		this.http.open();
	}

	private static void registerData(final BundleContext context, final File folder) throws Exception {
		final File[] files = folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String name) {
				return name.endsWith(".csv");
			}
		});
		if (files == null) {
			LOG.warn("No data definition folder {}", folder.getAbsolutePath());
			return;
		}
		final CsvDataStore store = new CsvDataStore();
		for (final File file : files) {
			final String name = Csv.name(file);
			context.registerService(IDataGenerator.class.getName(), new CsvDataGenerator(file), properties("id", name));
			final String[] header = Csv.header(file);
			if (header.length > 0 && CsvDataStore.geometryColumn(header) >= 0) {
				store.add(file);
				final ISpatialMapping mapping = new Mapping(name, header[0]);
				context.registerService(ISpatialMapper.class.getName(), new ISpatialMapper() {
					@Override
					public ISpatialMapping[] getMappings() {
						return new ISpatialMapping[] {mapping};
					}
				}, properties("entity", name));
			}
			LOG.info("Data definition {} from {}", name, file);
		}
		context.registerService(DataStore.class.getName(), store, properties("engine", ENGINE));
	}

	private static Hashtable<String, Object> properties(final String key, final String value) {
		final Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(key, value);
		return properties;
	}

	@Override
	public void stop(final BundleContext context) {
		this.http.close();
		this.cron.stop();
	}

	private static final class Mapping implements ISpatialMapping {
		private final String typeName;
		private final String key;

		Mapping(final String typeName, final String key) {
			this.typeName = typeName;
			this.key = key;
		}

		@Override
		public String getSpatialEngine() {
			return ENGINE;
		}

		@Override
		public String getTypeName() {
			return this.typeName;
		}

		@Override
		public String getKey() {
			return this.key;
		}
	}
}
