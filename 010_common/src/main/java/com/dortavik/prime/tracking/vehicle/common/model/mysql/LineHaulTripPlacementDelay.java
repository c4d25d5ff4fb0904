/*
 * Maps a JPA entity recording why a journey's placement was delayed: a main reason, an optional
 * additional reason and free-text comments. The journey is named by an id and a JourneyType, the
 * same pair that IJourney implementations such as LineHaulTrip expose. Each field declares its own
 * getter and setter because the class has no class-level accessor annotation.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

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
@Table(name = "line_haul_trip_placement_delay")
@NoArgsConstructor
@AllArgsConstructor
public class LineHaulTripPlacementDelay extends AbstractEntity {

  private static final long serialVersionUID = 2988243687777031234L;

  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  @Getter
  @Setter
  private Long id;

  /**
   * Holds the journey id, which is meaningful only together with journeyType, since ids of
   * different journey types may coincide.
   */
  @Column(name = "journey_id")
  @Getter
  @Setter
  private Long journeyId;

  /**
   * The enum columns store constant names, so renaming a constant breaks reading existing rows.
   */
  @Column(name = "journey_type")
  @Enumerated(EnumType.STRING)
  @Getter
  @Setter
  private JourneyType journeyType;

  @Column(name = "reason")
  @Enumerated(EnumType.STRING)
  @Getter
  @Setter
  private PlacementAssuranceDelayReason reason;

  @Column(name = "additional_reason")
  @Enumerated(EnumType.STRING)
  @Getter
  @Setter
  private PlacementAssuranceDelayAdditionalReason additionalReason;

  @Column(name = "comments")
  @Getter
  @Setter
  private String comments;
}
