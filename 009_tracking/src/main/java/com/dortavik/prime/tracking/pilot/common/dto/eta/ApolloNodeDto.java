/*
 * Describes one node for ETA requests: its id, type, coordinates, break-bulk flag, reach time,
 * warehouse type and manual departure time, with a Lombok builder, accessors and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.eta;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ApolloNodeDto {

  private Long nodeId;

  private NodeType nodeType;

  private Double latitude;

  private Double longitude;

  private Boolean isBreakBulk;

  private DateTime nodeReachTime;

  private ClientWarehouseType warehouseType;

  private DateTime manualDepartureTime;

  /**
   * Copies only node id and type from the IPrimeNode; coordinates, times, warehouse type and the
   * break-bulk flag stay null.
   */
  public ApolloNodeDto(IPrimeNode lastNode) {
    this.nodeId = lastNode.getNodeId();
    this.nodeType = lastNode.getNodeType();
  }
}
