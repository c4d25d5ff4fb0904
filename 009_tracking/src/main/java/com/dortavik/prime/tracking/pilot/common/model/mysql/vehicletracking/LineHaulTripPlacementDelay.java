/*
 * JPA entity for one placement-delay record. It ties a journey, given by its id and type, to a
 * main reason, an optional additional reason and free-text comments. Lombok generates the getters,
 * setters and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.PlacementAssuranceDelayAdditionalReason;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.PlacementAssuranceDelayReason;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Getter
@Setter
@Table(name = "line_haul_trip_placement_delay")
@NoArgsConstructor
@AllArgsConstructor
public class LineHaulTripPlacementDelay extends AbstractEntity {

  private static final long serialVersionUID = 2988243687777031234L;

  /**
   * The persistence provider picks how ids are generated, so id stays null until the entity is
   * persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private Long id;

  @Column(name = "journey_id")
  private Long journeyId;

  /**
   * The enum is stored by constant name, so renaming a JourneyType constant would leave existing
   * rows unreadable.
   */
  @Column(name = "journey_type")
  @Enumerated(EnumType.STRING)
  private JourneyType journeyType;

  /**
   * Reason and additional reason are also stored by name, so the same renaming rule applies to
   * both enums.
   */
  @Column(name = "reason")
  @Enumerated(EnumType.STRING)
  private PlacementAssuranceDelayReason reason;

  @Column(name = "additional_reason")
  @Enumerated(EnumType.STRING)
  private PlacementAssuranceDelayAdditionalReason additionalReason;

  @Column(name = "comments")
  private String comments;
}
