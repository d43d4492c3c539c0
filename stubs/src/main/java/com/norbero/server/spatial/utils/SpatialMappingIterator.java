// Stand-in for the platform's spatial utilities (com.norbero.server.spatial.utils), which cannot be had here.
package com.norbero.server.spatial.utils;

import com.norbero.server.progress.ProgressMeter;
import com.norbero.server.spatial.ISpatialMapper;
import com.norbero.server.spatial.ISpatialMapping;

import java.io.IOException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/** Calls back with each mapping of an entity, from every ISpatialMapper service registered for it. */
public class SpatialMappingIterator {
	private final BundleContext context;

	public SpatialMappingIterator(final BundleContext context) {
		this.context = context;
	}

	/** A null meter gets one of its own; the iteration stops once the meter is aborted. */
	public void iterate(final String entity, final ISpatialMappingIteration callback, final ProgressMeter meter) throws IOException {
		final ProgressMeter monitor = meter == null ? new ProgressMeter() : meter;
		final ServiceReference[] references;
		try {
			references = this.context.getServiceReferences(ISpatialMapper.class.getName(), "(entity=" + entity + ")");
		}
		catch (final InvalidSyntaxException ex) {
			throw new IOException("Bad entity name " + entity, ex);
		}
		if (references == null) {
			return;
		}
		for (final ServiceReference reference : references) {
			final ISpatialMapper mapper = (ISpatialMapper) this.context.getService(reference);
			try {
				for (final ISpatialMapping mapping : mapper.getMappings()) {
					if (monitor.isAborted()) {
						return;
					}
					callback.onSpatialMapping(entity, mapping, monitor);
				}
			}
			finally {
				this.context.ungetService(reference);
			}
		}
	}
}
