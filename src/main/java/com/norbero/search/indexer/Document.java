package com.norbero.search.indexer;

import com.norbero.server.spatial.ICentroidProvider;
import com.norbero.server.spatial.IGeometrySimplifier;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.WKTWriter;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * One search index entry. Display fields start empty, weight starts at 1.0, and sort and crs start
 * unset.
 */
public class Document {

	public static final String ID_FIELD = "id";
	public static final String DISPLAY_FIELD = "display";
	public static final String KEYWORDS_FIELD = "keywords";
	public static final String SORT_FIELD = "sort";
	public static final String GEOMETRY_FIELD = "geometry";
	public static final String ENTITY_FIELD = "entity";
	public static final String ENVELOPE_FIELD = "envelope";
	public static final String CENTROID_FIELD = "centroid";
	public static final String CRS_FIELD = "crs";
	
	private final IGeometrySimplifier geometrySimplifier;
	private final ICentroidProvider centroidProvider;
	private String entity;
	private String id;
	private String display1;
	private String display2;
	private Map<Integer, String> keywords;
	private Geometry geometry;
	private float weight;
	private String sort;
	private String crs;
	

	public Document(IGeometrySimplifier geometrySimplifier, ICentroidProvider centroidProvider) {
		this.geometrySimplifier = geometrySimplifier;
		this.centroidProvider = centroidProvider;
		this.keywords = new HashMap<Integer, String>();
		this.display1 = "";
		this.display2 = "";
		this.weight = 1.0f;
		this.sort = null;
		this.crs = null;
	}

	/**
	 * @return the entity
	 */
	public String getEntity() {
		return this.entity;
	}

	/**
	 * @param entity the entity to set
	 */
	public void setEntity(final String entity) {
		this.entity = entity;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(final Object id) {
		// Numeric ids become whole longs, so 42 and 42.0 both give "42" and 42.9 gives "42". A
		// null id throws NullPointerException here.
		if ( id instanceof Number ) {
			this.id = Long.toString(((Number)id).longValue());
		}
		else {
			this.id = id.toString();
		}
	}

	/**
	 * @return the display1
	 */
	public String getDisplay1() {
		return this.display1;
	}

	/**
	 * @param display1 the display1 to set
	 */
	public void setDisplay1(final String display1) {
		this.display1 = display1;
	}

	/**
	 * @return the display2
	 */
	public String getDisplay2() {
		return this.display2;
	}

	/**
	 * @param display2 the display2 to set
	 */
	public void setDisplay2(final String display2) {
		this.display2 = display2;
	}

	/**
	 * @return the keywords at level i, or an empty string if there are none
	 */
	public String getKeyword(final int i) {
		String keyword = this.keywords.get(i);
		if ( keyword == null ) {
			keyword = "";
		}
		return keyword;
	}

	/**
	 * @param keyword the keyword to append at level i
	 */
	public void addKeyword(final int i, final String keyword) {
		// Repeated adds at one level are joined with a single space, e.g. "main" then "street"
		// gives "main street".
		String k = this.keywords.get(i);
		if ( k != null ) {
			this.keywords.put(i, k + " " + keyword);
		}
		else {
			this.keywords.put(i, keyword);
		}
			
	}

	/**
	 * @param crs the crs to set
	 */
	public void setCrs(final String crs) {
		this.crs = crs;
	}

	/**
	 * @return the crs
	 */
	public String getCrs() {
		return this.crs;
	}

	/**
	 * @param geometry the geometry to set, simplified if a simplifier is available
	 */
	public void setGeometry(final Geometry geometry) {
		// Simplification happens once, on set, so the WKT, envelope and centroid all come from the
		// simplified shape.
		if ( geometry != null ) {
			if ( this.geometrySimplifier != null ) {
				this.geometry = this.geometrySimplifier.simplify(geometry);
			}
			else {
				this.geometry = geometry;
			}
		}
		else {
			this.geometry = geometry;
		}
	}

	/**
	 * @return the geometry as WKT
	 */
	public String getGeometry() {
		String str = null;
		if ( this.geometry != null ) {
			final WKTWriter writer = new WKTWriter();
			str = writer.write(this.geometry);
		}
		
		return str;
	}

	/**
	 * @return the envelope of the geometry
	 */
	public String getEnvelope() {
		// Gives a loose object literal with unquoted keys, e.g. {minx:1.0, miny:2.0, maxx:3.0,
		// maxy:4.0}, with crs placed first when set. Without a geometry it returns null.
		String str = null;
		if ( this.geometry != null ) {
			final Envelope ev = this.geometry.getEnvelopeInternal();
			str = "minx:" + ev.getMinX() + ", miny:" + ev.getMinY() + ", maxx:" + ev.getMaxX() + ", maxy:" + ev.getMaxY(); 
			if ( this.crs != null ) {
				str = "crs: \"" + this.crs + "\", " + str;
			}
			str = "{" + str + "}";
		}
		
		return str;
	}

	/**
	 * @return the centroid of the geometry
	 */
	public String getCentroid() {
		String str = null;
		// Returns null without a geometry or a centroid provider.
		if ( this.geometry != null && this.centroidProvider != null ) {
			final Geometry geom = this.centroidProvider.getCentroid(this.geometry);
			// The provider may return a non-point or an empty geometry. Empty results give null,
			// and any other non-point is reduced to its own centroid.
			if ( geom != null && geom.getNumPoints() > 0 ) {
				Point cent = null;
				if ( geom instanceof Point ) {
					cent = (Point)geom;
				}
				else {
					cent = geom.getCentroid();
				}
				final double x = cent.getX();
				final double y = cent.getY();
				str = "x:" + x + ", y:" + y; 
				if ( this.crs != null ) {
					str = "crs: \"" + this.crs + "\", " + str;
				}
				str = "{" + str + "}";
			}
		}
		
		return str;
	}

	/**
	 * @param weight the weight to set
	 */
	public void setWeight(final float weight) {
		this.weight = weight;
	}

	/**
	 * @return the weight
	 */
	public float getWeight() {
		return this.weight;
	}

	/**
	 * @return the sort
	 */
	public String getSort() {
		return this.sort;
	}

	/**
	 * @param sort the sort to set
	 */
	public void setSort(final String sort) {
		this.sort = sort;
	}


	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}


	/**
	 * Equality and hash are reflective over every field, including the simplifier, provider and
	 * keyword map. Any setter call therefore changes the hash, so a Document must not be mutated
	 * while it sits in a hash-based collection.
	 */
	@Override
	public boolean equals(final Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	
}
