/*
 * JPA entity for table placement_assurance_alert that records an alert raised for a vehicle's
 * journey at a placement node. It stores the alert's type and status. Instances come from the
 * Lombok builder, from the all-args or no-args constructors, or from the six-argument constructor
 * used when an alert is first raised.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.AlertType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.vehicle.common.enums.events.PASAlertStatus;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "placement_assurance_alert")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PlacementAssuranceAlert extends AbstractEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "journey_id")
  private Long journeyId;

  @Column(name = "journey_type")
  @Enumerated(EnumType.STRING)
  private JourneyType journeyType;

  @Column(name = "placement_node_id")
  private Long placementNodeId;

  @Column(name = "placement_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType placementNodeType;

  @Column(name = "placement_vnt")
  private Long placementVnt;

  @Column(name = "alert_type")
  @Enumerated(EnumType.STRING)
  private AlertType alertType;

  @Column(name = "alert_status")
  @Enumerated(EnumType.STRING)
  private PASAlertStatus alertStatus;

  /**
   * Sets only the journey, vehicle, node and alert type. The id, placementVnt and alertStatus stay
   * null until they are set separately.
   */
  public PlacementAssuranceAlert(Long journeyId, JourneyType journeyType, String vehicleNumber,
      Long nodeId, NodeType nodeType, AlertType alertType) {
    this.journeyId = journeyId;
    this.journeyType = journeyType;
    this.vehicleNumber = vehicleNumber;
    // The nodeId and nodeType parameters fill the placement-prefixed fields.
    this.placementNodeId = nodeId;
    this.placementNodeType = nodeType;
    this.alertType = alertType;
  }

}
