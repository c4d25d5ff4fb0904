/*
 * JPA entity for one next_trip_relation row, linking a journey (type plus id) on a vehicle to the
 * journey that follows it. The database assigns the id on insert, so objects built with the
 * five-argument constructor carry a null id until saved. toString prints the link compactly, and
 * equals compares only the id.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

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

@Entity
@Table(name = "next_trip_relation")
@NoArgsConstructor
public class NextTripRelation extends AbstractEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Getter
  @Setter
  private Long id;

  @Column(name = "vehicle_number")
  @Getter
  @Setter
  private String vehicleNumber;

  @Column(name = "journey_type")
  @Enumerated(EnumType.STRING)
  @Getter
  @Setter
  private JourneyType journeyType;

  @Column(name = "journey_id")
  @Getter
  @Setter
  private Long journeyId;


  @Column(name = "next_journey_type")
  @Enumerated(EnumType.STRING)
  @Getter
  @Setter
  private JourneyType nextJourneyType;

  @Column(name = "next_journey_id")
  @Getter
  @Setter
  private Long nextJourneyId;

  /**
   * Leaves id unset so the database's identity column supplies it on insert.
   */
  public NextTripRelation(JourneyType tripType, Long tripId, JourneyType nextTripType, Long nextTripId,
      String vehicleNumber) {
    this.vehicleNumber = vehicleNumber;
    journeyId = tripId;
    journeyType = tripType;
    nextJourneyId = nextTripId;
    nextJourneyType = nextTripType;
  }

  /**
   * Example: id 7, vehicle "V1", journey 10 to 11 gives "7:V1 10[..] -> 11[..]", with the brackets
   * filled by each type's initials(). A null id prints as "null", but both journey types must be
   * non-null.
   */
  @Override
  public String toString() {
    return String.format("%d:%s %d[%s] -> %d[%s]", id, vehicleNumber,
        journeyId, journeyType.initials(),
        nextJourneyId, nextJourneyType.initials());
  }

  /**
   * Because only id is compared, two unsaved relations, both with null ids, count as equal
   * whatever their journeys.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    NextTripRelation that = (NextTripRelation) o;
    return id != null ? id.equals(that.id) : that.id == null;
  }

}
