/*
 * Maps the pilot_next_call table, holding a time for each pilot's next call. Envers auditing
 * records every insert, update and delete in revision tables. Lombok supplies the accessors,
 * builder and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import java.beans.ConstructorProperties;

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

import org.hibernate.envers.Audited;
import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties(value = {"id", "pilotId", "nextCallTimestamp"})))
@Entity
@Table(name = "pilot_next_call")
@Audited
public class PilotNextCall extends AbstractEntity {

  private static final long serialVersionUID = 1654060144675L;

  // The key is assigned by the database on insert.
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pilot_id")
  private Long pilotId;

  // This uses a Joda DateTime rather than a java.time type.
  @Column(name = "next_call_timestamp")
  private DateTime nextCallTimestamp;
}
