/*
 * Persists one ordered warehouse stop on a client route. The natural order sorts stops by route id
 * and then by sequence. cloneForClientRoute copies a stop onto another client route while keeping
 * its warehouse, position and active flag.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Entity
@Table(name = "client_route_touch_point_detail")
@Getter
@Setter
public class ClientRouteNode implements Comparable<ClientRouteNode> {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "client_route_id")
  private Long clientRouteId;

  @Column(name = "cwh_id")
  private Long clientWarehouseId;

  @Column(name = "sequence")
  private Integer sequence;

  @Column(name = "is_active")
  private Boolean isActive;

  @Column(name = "created_date")
  protected Long createdAt = DateTime.now().getMillis();

  @Column(name = "last_updated_date")
  protected Long lastUpdatedAt = DateTime.now().getMillis();

  /**
   * The id is left null and the timestamps come from construction time, so saving the result
   * creates a new row under the given route.
   */
  public ClientRouteNode cloneForClientRoute(Long newClientRouteId) {
    ClientRouteNode newClientRouteNode = new ClientRouteNode();
    newClientRouteNode.clientRouteId = newClientRouteId;
    newClientRouteNode.clientWarehouseId = this.clientWarehouseId;
    newClientRouteNode.sequence = this.sequence;
    newClientRouteNode.isActive = this.isActive;
    return newClientRouteNode;
  }

  // Orders by client route first, then by sequence within the route
  @Override
  public int compareTo(ClientRouteNode clientRouteNode) {
    // Both route ids must be non-null, because the comparison unboxes them.
    if (!this.clientRouteId.equals(clientRouteNode.getClientRouteId())) {
      // Subtracts the two route ids and truncates the result to int. For routes 7 and 3 the result
      // is 4, so stops on route 7 sort after stops on route 3.
      return (int) (this.clientRouteId - clientRouteNode.clientRouteId);
    } else {
      // Both sequences must be non-null. For sequences 2 and 5 the result is -3, so step 2 comes
      // first.
      return sequence
      - clientRouteNode.sequence;
    }
  }

}
