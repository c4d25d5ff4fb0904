/*
 * Maps the tds_trip_override table to a JPA entity whose primary key is the trip id itself; Lombok
 * generates accessors, constructors and a builder.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "tds_trip_override")
public class TdsTripOverride extends AbstractEntity {

  /**
   * There is no generated value, so the caller must set tripId before saving, and saving an
   * existing id updates that row.
   */
  @Id
  @Column(name = "trip_id")
  private Long tripId;
}
