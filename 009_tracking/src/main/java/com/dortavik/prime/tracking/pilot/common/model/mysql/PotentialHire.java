/*
 * Maps a row of potential_hire, recording a phone number, a geographic point, a time, a campaign
 * and an interest flag, and keeps a change history through Envers.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.Campaign;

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

import org.hibernate.envers.Audited;
import org.joda.time.DateTime;
import org.locationtech.jts.geom.Point;

@Entity
@Table(name = "potential_hire")
@Getter
@Setter
@Builder
@ToString
@Audited
@AllArgsConstructor
@NoArgsConstructor
public class PotentialHire {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "phone_number")
  private Long phoneNumber;

  /**
   * This is a JTS geometry, so mapping it depends on spatial type support in the Hibernate setup.
   */
  @Column(name = "location")
  private Point location;

  @Column(name = "timestamp")
  private DateTime timestamp;

  /**
   * The constant's name is stored, so renaming a Campaign constant leaves existing rows unmatched,
   * while reordering the constants is harmless.
   */
  @Column(name = "campaign")
  @Enumerated(EnumType.STRING)
  private Campaign campaign;

  @Column(name = "is_interested")
  private Boolean isInterested;
}
