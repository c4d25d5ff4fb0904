/*
 * Maps the pilot_penalty table. Each row is a penalty of a given type and amount, linked to a
 * pilot and to the activity, duty and trip it arose from, with a verification flag. Lombok
 * generates the accessors, builder and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.PenaltyType;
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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties(value = {"id", "pilotActivityId", "pilotId", "pilotDutyId", "pilotTripId", "type", "amount", "isVerified"})))
@Entity
@Table(name = "pilot_penalty")
public class PilotPenalty extends AbstractEntity {

  private static final long serialVersionUID = 1654060144676L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pilot_activity_id")
  private Long pilotActivityId;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "pilot_duty_id")
  private Long pilotDutyId;

  @Column(name = "pilot_trip_id")
  private Long pilotTripId;

  // The PenaltyType name is stored as text, so renaming a constant strands existing rows.
  @Column(name = "type")
  @Enumerated(EnumType.STRING)
  private PenaltyType type;

  @Column(name = "amount")
  private Double amount;

  // Being a Boolean wrapper, this can be null as well as true or false. Lombok names its accessors
  // getIsVerified and setIsVerified, not isVerified.
  @Column(name = "is_verified")
  private Boolean isVerified;
}
