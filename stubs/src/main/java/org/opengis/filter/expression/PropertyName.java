// Stand-in for the OpenGIS feature and filter API (org.opengis), which is not served here: only the members in use.
package org.opengis.filter.expression;

public interface PropertyName extends Expression {
}
