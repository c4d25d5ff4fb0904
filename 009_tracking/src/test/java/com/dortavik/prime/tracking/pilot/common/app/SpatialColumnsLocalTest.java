/*
 * Saves a PrimeNode that has a JTS point through PrimeNodeService, then checks the point two ways:
 * the service's node map gives back an equal point, and MySQL's st_x and st_y on the stored column
 * give the longitude and latitude.
 */
package com.dortavik.prime.tracking.pilot.common.app;

import static org.junit.Assert.assertEquals;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.model.PrimeNode;
import com.dortavik.prime.tracking.pilot.common.service.PrimeNodeService;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The org.locationtech JTS points of the core's entities on its context's schema: saved as MySQL
 * geometries, read back as points and by MySQL's spatial functions.
 */
public class SpatialColumnsLocalTest extends LocalContextBase {

  @Test
  public void primeNodeIsSavedWithItsCoordinateAndReadBack() {
    // Using the current millis as the node id gives each run a new id and code, so rows left by
    // earlier runs are not matched.
    long nodeId = System.currentTimeMillis();
    PrimeNode node = new PrimeNode();
    node.setNodeId(nodeId);
    node.setNodeType(NodeType.FUEL_PUMP);
    node.setNodeCode("FP-" + nodeId);
    node.setDisplayName("FP-" + nodeId);
    node.setAddress("NH48, Gurugram");
    node.setResponsiblePitstopId(nodeId);
    // JTS Coordinate takes x first, so x is 77.0266 and y is 28.4595.
    node.setCoordinate(new GeometryFactory().createPoint(new Coordinate(77.0266, 28.4595)));
    PrimeNodeService nodes = context.getBean(PrimeNodeService.class);

    Long id = nodes.save(Collections.singletonList(node)).get(0).getId();

    // The map's keys are the type name, a colon and the node id, for example "FUEL_PUMP:" followed
    // by nodeId.
    PrimeNode read = nodes.getAllNodeIdTypeToPrimeNodeMap(NodeType.FUEL_PUMP).get("FUEL_PUMP:" + nodeId);
    assertEquals(node.getCoordinate(), read.getCoordinate());
    // st_x reads the first ordinate and st_y the second, so the stored geometry must keep 77.0266
    // as x; a swapped pair fails here.
    assertEquals(Arrays.asList(77.0266, 28.4595), context.getBean(JdbcTemplate.class).queryForObject(
        "select st_x(coordinate), st_y(coordinate) from prime_node where id = ?",
        (row, i) -> Arrays.asList(row.getDouble(1), row.getDouble(2)), id));
  }
}
