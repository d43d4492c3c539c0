// Stand-in for the platform's spatial engine: the CSV data definitions that have a WKT column, as GeoTools feature types.
package com.norbero.stubs;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.geotools.data.DataStore;
import org.geotools.data.DefaultQuery;
import org.geotools.data.FeatureSource;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.opengis.feature.GeometryAttribute;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.feature.type.Name;

/** Feature type NAME is NAME.csv; its geometry is the column named wkt (any case), read by JTS. */
final class CsvDataStore implements DataStore {
	private final Map<String, File> files = new HashMap<String, File>();

	/** The index of the wkt column, or -1: only a file that has one is a feature type of this engine. */
	static int geometryColumn(final String[] header) {
		for (int i = 0; i < header.length; i++) {
			if ("wkt".equalsIgnoreCase(header[i])) {
				return i;
			}
		}
		return -1;
	}

	void add(final File file) {
		this.files.put(Csv.name(file), file);
	}

	@Override
	public String[] getTypeNames() {
		return this.files.keySet().toArray(new String[0]);
	}

	@Override
	public FeatureSource<SimpleFeatureType, SimpleFeature> getFeatureSource(final String typeName) throws IOException {
		final File file = this.files.get(typeName);
		if (file == null) {
			throw new IOException("No feature type " + typeName);
		}
		final String[] header = Csv.header(file);
		final Schema schema = new Schema(typeName, header, geometryColumn(header));
		return new FeatureSource<SimpleFeatureType, SimpleFeature>() {
			@Override
			public Name getName() {
				return schema.getName();
			}

			@Override
			public SimpleFeatureType getSchema() {
				return schema;
			}

			@Override
			public FeatureCollection<SimpleFeatureType, SimpleFeature> getFeatures(final DefaultQuery query) throws IOException {
				final List<String> kept = query.getPropertyNames() == null ? Arrays.asList(header) : Arrays.asList(query.getPropertyNames());
				final List<SimpleFeature> features = new ArrayList<SimpleFeature>();
				for (final String[] record : Csv.records(file)) {
					final Feature feature = new Feature(schema, record);
					if (query.getFilter().evaluate(feature)) {
						features.add(feature.keep(kept));
					}
				}
				return new Collection(features);
			}
		};
	}

	private static final class Schema implements SimpleFeatureType {
		private final String typeName;
		private final String[] header;
		private final int geometry;

		Schema(final String typeName, final String[] header, final int geometry) {
			this.typeName = typeName;
			this.header = header;
			this.geometry = geometry;
		}

		@Override
		public Name getName() {
			return new Name() {
				@Override
				public String getLocalPart() {
					return Schema.this.typeName;
				}
			};
		}

		@Override
		public AttributeDescriptor getDescriptor(final String name) {
			if (!Arrays.asList(this.header).contains(name)) {
				return null;
			}
			return new AttributeDescriptor() {
				@Override
				public String getLocalName() {
					return name;
				}
			};
		}

		@Override
		public GeometryDescriptor getGeometryDescriptor() {
			// With no wkt column the index is -1 and this throws ArrayIndexOutOfBoundsException,
			// where GeoTools returns null for a type without geometry.
			final String name = this.header[this.geometry];
			return new GeometryDescriptor() {
				@Override
				public String getLocalName() {
					return name;
				}
			};
		}
	}

	/** A row as a feature: all its properties until keep() drops the others. */
	private static final class Feature implements SimpleFeature {
		private final Map<String, Object> values = new HashMap<String, Object>();
		private final String geometryName;

		Feature(final Schema schema, final String[] record) throws IOException {
			this.geometryName = schema.header[schema.geometry];
			for (int i = 0; i < schema.header.length; i++) {
				final String value = i < record.length ? record[i] : null;
				// Each value but the geometry stays a String or null, where GeoTools features hold
				// values of each attribute's bound type.
				this.values.put(schema.header[i], i == schema.geometry ? geometry(value) : value);
			}
		}

		Feature keep(final List<String> kept) {
			this.values.keySet().retainAll(kept);
			return this;
		}

		private static Geometry geometry(final String wkt) throws IOException {
			try {
				return wkt == null ? null : new WKTReader().read(wkt);
			}
			catch (final ParseException ex) {
				throw new IOException("Bad WKT " + wkt, ex);
			}
		}

		@Override
		public Property getProperty(final String name) {
			if (!this.values.containsKey(name)) {
				return null;
			}
			final Object value = this.values.get(name);
			return new Property() {
				@Override
				public Object getValue() {
					return value;
				}
			};
		}

		@Override
		public GeometryAttribute getDefaultGeometryProperty() {
			final Object value = this.values.get(this.geometryName);
			return new GeometryAttribute() {
				@Override
				public Object getValue() {
					return value;
				}
			};
		}
	}

	private static final class Collection implements FeatureCollection<SimpleFeatureType, SimpleFeature> {
		private final List<SimpleFeature> features;

		Collection(final List<SimpleFeature> features) {
			this.features = features;
		}

		@Override
		public FeatureIterator<SimpleFeature> features() {
			final Iterator<SimpleFeature> iterator = this.features.iterator();
			return new FeatureIterator<SimpleFeature>() {
				@Override
				public boolean hasNext() {
					return iterator.hasNext();
				}

				@Override
				public SimpleFeature next() {
					return iterator.next();
				}

				// Empty here because the features sit in a list already read, whereas a GeoTools
				// iterator releases its reader on close.
				@Override
				public void close() {
				}
			};
		}

		@Override
		public void close(final FeatureIterator<SimpleFeature> iterator) {
			iterator.close();
		}
	}
}
