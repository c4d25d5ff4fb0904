/*
 * Persists one bonus row per pilot trip in the trip_bonus table, and @Audited makes Hibernate
 * Envers keep a revision history of every change to it. The two-argument constructor seeds a fresh
 * NEW record from a PilotTrip and zeroes each amount so that getTotalBonus can add them right
 * away. The Lombok no-argument constructor, kept for JPA, leaves those amounts null instead.
 * Status and role are stored as enum names, so renaming a constant in PilotPayoutStatus or
 * PilotRole leaves existing rows unmappable.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.util.Constants;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.hibernate.envers.Audited;

/**
 * Class to map trip_bonus table.
 */
@Entity
@Table(name = "trip_bonus")
@Audited
@NoArgsConstructor
@ToString
public class TripBonus extends AbstractEntity {

  private static final long serialVersionUID = 1654060144764L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Getter
  @Setter
  private Long id;

  @Column(name = "pilot_trip_id")
  @Getter
  @Setter
  private Long pilotTripId;

  @Column(name = "pilot_id")
  @Getter
  @Setter
  private Long pilotId;

  @Column(name = "first_activity_id")
  @Getter
  @Setter
  private Long firstActivityId;

  @Column(name = "pilot_role")
  @Getter
  @Setter
  @Enumerated(EnumType.STRING)
  private PilotRole pilotRole;

  @Column(name = "festival_bonus_amount")
  @Getter
  @Setter
  private Integer festivalBonusAmount;

  @Column(name = "trip_bonus_amount")
  @Getter
  @Setter
  private Integer tripBonusAmount;

  @Column(name = "cwh_touching_amount")
  @Getter
  @Setter
  private Integer cwhTouchingAmount;

  @Column(name = "metadata")
  @Getter
  @Setter
  private String metadata;

  @Column(name = "status")
  @Getter
  @Setter
  @Enumerated(EnumType.STRING)
  private PilotPayoutStatus status;

  @Column(name = "comments")
  @Getter
  @Setter
  private String comments;

  @Column(name = "is_final")
  @Getter
  @Setter
  private Boolean isFinal;

  @Column(name = "processed_timestamp")
  @Getter
  @Setter
  private Long processedTimestamp;

  /**
   * Reads only the pilot id and trip id from pilotTrip, so pilotTrip must be non-null. pilotRole,
   * metadata, comments and processedTimestamp stay null until set.
   */
  public TripBonus(PilotTrip pilotTrip, Long firstActivityId) {
    this.pilotId = pilotTrip.getPilotId();
    this.pilotTripId = pilotTrip.getId();
    this.firstActivityId = firstActivityId;
    this.status = PilotPayoutStatus.NEW;
    // createdBy and lastUpdatedBy are inherited from AbstractEntity, and both get the system user
    // on this path.
    this.createdBy = Constants.SYSTEM_USER;
    this.lastUpdatedBy = Constants.SYSTEM_USER;
    this.festivalBonusAmount = 0;
    this.tripBonusAmount = 0;
    this.cwhTouchingAmount = 0;
    this.isFinal = Boolean.FALSE;
  }

  @JsonIgnore
  public Integer getTotalBonus() {
    // Unboxes all three amounts, so setting any of them to null makes this throw
    // NullPointerException. For example, festival 100, cwh 0 and trip 50 give 150. @JsonIgnore
    // keeps this derived total out of JSON output.
    return festivalBonusAmount + cwhTouchingAmount + tripBonusAmount;
  }
}
