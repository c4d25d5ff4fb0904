/*
 * JPA entity for one row of client_warehouse_pod_tracking, which links a POD tracking id to a
 * client warehouse and stores required and uploaded flags, a responsible hub, node tracking
 * references and a reason. Lombok supplies the accessors, a builder and the no-arg constructor,
 * and the explicit constructor fills every field.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql.Migration;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import java.beans.ConstructorProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "client_warehouse_pod_tracking")
@Getter
@Setter
@Builder
@NoArgsConstructor
public class PodCwhTrackingOld extends AbstractEntity {

  /**
   * IDENTITY lets the database assign the key on insert, so new rows are built with id left null.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pod_tracking_id")
  private Long podTrackingId;

  /**
   * Stored as the constant's name, so renaming a ClientWarehouseType constant breaks existing
   * rows, while reordering the constants does not.
   */
  @Column(name = "client_warehouse_type")
  @Enumerated(value = EnumType.STRING)
  private ClientWarehouseType clientWarehouseType;

  @Column(name = "client_warehouse_id")
  private Long clientWarehouseId;

  @Column(name = "is_required")
  private Boolean isRequired;

  @Column(name = "has_pod_uploaded")
  private Boolean hasPodUploaded;

  @Column(name = "responsible_hub_id")
  private Long responsibleHubId;

  @Column(name = "node_tracking_id")
  private Long nodeTrackingId;

  @Column(name = "previous_pitstop_node_tracking_id")
  private Long previousPitstopNodeTrackingId;

  @Column(name = "reason")
  private String reason;

  /**
   * Parameters must stay in field declaration order because the builder passes values by position,
   * and the names listed here must match them one to one for tools that bind by property name.
   */
  @ConstructorProperties({"id", "podTrackingId", "clientWarehouseType", "clientWarehouseId", "isRequired",
      "hasPodUploaded", "responsibleHubId", "nodeTrackingId", "previousPitstopNodeTrackingId", "reason"})
  public PodCwhTrackingOld(Long id, Long podTrackingId, ClientWarehouseType clientWarehouseType,
      Long clientWarehouseId, Boolean isRequired, Boolean hasPodUploaded, Long responsibleHubId,
      Long nodeTrackingId, Long previousPitstopNodeTrackingId, String reason) {
    this.id = id;
    this.podTrackingId = podTrackingId;
    this.clientWarehouseType = clientWarehouseType;
    this.clientWarehouseId = clientWarehouseId;
    this.isRequired = isRequired;
    this.hasPodUploaded = hasPodUploaded;
    this.responsibleHubId = responsibleHubId;
    this.nodeTrackingId = nodeTrackingId;
    this.previousPitstopNodeTrackingId = previousPitstopNodeTrackingId;
    this.reason = reason;
  }

}
