package com.dortavik.prime.tracking.pilot.common.hibernate;

import org.hibernate.boot.model.TypeContributions;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.spatial.dialect.mysql.MySQL56SpatialDialect;

/**
 * MySQL56SpatialDialect that maps the org.locationtech JTS geometries too (LocationtechGeometryType),
 * beside the com.vividsolutions ones it maps itself.
 */
public class LocationtechSpatialDialect extends MySQL56SpatialDialect {

  @Override
  public void contributeTypes(TypeContributions typeContributions, ServiceRegistry serviceRegistry) {
    super.contributeTypes(typeContributions, serviceRegistry);
    typeContributions.contributeType(new LocationtechGeometryType());
  }
}
