/*
 * Maps one row of the primary_pilot_payout table, holding a pilot code, a stored file's URL and
 * name, a creation time, a start and end date span, a payout string and a language. Lombok
 * generates the accessors, the builder and the constructors.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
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

/**
 * JPA needs the no-argument constructor to instantiate rows, and the builder relies on the
 * all-arguments constructor, so both constructor annotations have to stay.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "primary_pilot_payout")
public class PrimaryPilotPayout extends AbstractEntity {

  private static final long serialVersionUID = 1654060144760L;

  /**
   * AUTO leaves the choice of key-generation strategy to the persistence provider, and the column
   * is declared non-null.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  @Column(name = "id", nullable = false)
  private Long id;
  @Column(name = "pilot_code")
  private String pilotCode;
  @Column(name = "s3url")
  private String s3url;
  @Column(name = "file_name")
  private String fileName;
  @Column(name = "created_at")
  private Long createdAt;
  @Column(name = "start_date")
  private Long startDate;
  @Column(name = "end_date")
  private Long endDate;
  @Column(name = "pilot_payout_string")
  private String pilotPayoutString;
  @Column(name = "language")
  private String language;
}
