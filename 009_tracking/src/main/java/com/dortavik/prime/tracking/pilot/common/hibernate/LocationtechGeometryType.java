/*
 * Maps org.locationtech JTS geometries for Hibernate. The SQL side reuses the MySQL geometry
 * descriptor, and a Java descriptor converts values to and from the com.vividsolutions form at the
 * JDBC boundary. To bind a value, unwrap goes locationtech to WKB to vividsolutions and then to
 * the stock descriptor. To read one, wrap goes from the stock descriptor to vividsolutions, to WKB
 * and then to locationtech. The string form uses WKT directly, and standard WKT has no SRID.
 */
package com.dortavik.prime.tracking.pilot.common.hibernate;

import org.hibernate.HibernateException;
import org.hibernate.spatial.JTSGeometryJavaTypeDescriptor;
import org.hibernate.spatial.Spatial;
import org.hibernate.spatial.dialect.mysql.MySQLGeometryTypeDescriptor;
import org.hibernate.type.AbstractSingleColumnStandardBasicType;
import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.AbstractTypeDescriptor;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.WKTWriter;

/**
 * The Hibernate type of the org.locationtech JTS geometries (PrimeNode.coordinate,
 * StoppageAlert.stoppagePoint, PotentialHire.location), contributed by LocationtechSpatialDialect:
 * hibernate-spatial 5.2 maps only the com.vividsolutions ones. Each value passes through its
 * com.vividsolutions twin (WKB with the SRID), so it is stored as the MySQL geometry those are, in
 * a GEOMETRY column that the spatial functions (ST_X, ST_Y) read.
 */
public class LocationtechGeometryType extends AbstractSingleColumnStandardBasicType<Geometry>
    implements Spatial {

  /**
   * MySQLGeometryTypeDescriptor binds and reads the column as MySQL geometry, while JavaDescriptor
   * handles the Java-side conversion.
   */
  public LocationtechGeometryType() {
    super(MySQLGeometryTypeDescriptor.INSTANCE, JavaDescriptor.INSTANCE);
  }

  @Override
  public String[] getRegistrationKeys() {
    // Hibernate picks this type for an attribute of any listed geometry class, and also when the
    // type is named by the key returned from getName().
    return new String[] {Geometry.class.getName(), Point.class.getName(),
        Polygon.class.getName(), MultiPolygon.class.getName(), LineString.class.getName(),
        MultiLineString.class.getName(), MultiPoint.class.getName(),
        GeometryCollection.class.getName(), "locationtech_geometry"};
  }

  @Override
  public String getName() {
    return "locationtech_geometry";
  }

  /**
   * A single shared instance is enough because every conversion builds fresh readers and writers,
   * so no parser state is shared between calls.
   */
  static class JavaDescriptor extends AbstractTypeDescriptor<Geometry> {

    static final JavaDescriptor INSTANCE = new JavaDescriptor();

    JavaDescriptor() {
      super(Geometry.class);
    }

    @Override
    public String toString(Geometry value) {
      return new WKTWriter().write(value);
    }

    @Override
    public Geometry fromString(String string) {
      try {
        // Unparseable WKT surfaces as an unchecked HibernateException instead of the checked
        // ParseException.
        return new WKTReader().read(string);
      } catch (ParseException e) {
        throw new HibernateException(e);
      }
    }

    @Override
    public <X> X unwrap(Geometry value, Class<X> type, WrapperOptions options) {
      try {
        // WKBWriter(2, true) writes two dimensions with the SRID included, so the SRID survives
        // the hop to the vividsolutions geometry, but any Z coordinate is dropped. A null value is
        // passed on as null to the stock descriptor.
        return JTSGeometryJavaTypeDescriptor.INSTANCE.unwrap(null == value ? null
            : new com.vividsolutions.jts.io.WKBReader().read(new WKBWriter(2, true).write(value)),
            type, options);
      } catch (com.vividsolutions.jts.io.ParseException e) {
        throw new HibernateException(e);
      }
    }

    @Override
    public <X> Geometry wrap(X value, WrapperOptions options) {
      com.vividsolutions.jts.geom.Geometry geometry =
          JTSGeometryJavaTypeDescriptor.INSTANCE.wrap(value, options);
      try {
        // The stock wrap gives null for an empty column. Otherwise the reverse WKB copy also
        // includes the SRID, so the locationtech geometry keeps the stored SRID.
        return null == geometry ? null
            : new WKBReader().read(new com.vividsolutions.jts.io.WKBWriter(2, true).write(geometry));
      } catch (ParseException e) {
        throw new HibernateException(e);
      }
    }
  }
}
