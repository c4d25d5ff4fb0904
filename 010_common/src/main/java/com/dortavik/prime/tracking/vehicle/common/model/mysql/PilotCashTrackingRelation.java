/*
 * JPA entity for table pilot_cash_tracking_relation that links a pilot id to a cash tracking id,
 * with a status and free-text remarks. Lombok generates only the getters and setters.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.vehicle.common.enums.cash.CashTrackingStatus;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "pilot_cash_tracking_relation")
public class PilotCashTrackingRelation extends AbstractEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private Long id;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "cash_tracking_id")
  private Long cashTrackingId;

  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  private CashTrackingStatus status;

  @Column(name = "remarks")
  private String remarks;
}
