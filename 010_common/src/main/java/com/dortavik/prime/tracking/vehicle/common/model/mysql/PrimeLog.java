/*
 * JPA entity for prime_log rows: a free-text log type, the id of the record the line concerns, and
 * a message, on top of the columns AbstractEntity contributes.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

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
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A free-form log line kept in the database.
 */
@Entity
@Table(name = "prime_log")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PrimeLog extends AbstractEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Plain String, so any value is accepted; readers group lines by exact match.
   */
  @Column(name = "log_type")
  private String logType;

  /**
   * Bare id with no foreign key here; which table it points into is read from logType.
   */
  @Column(name = "reference_id")
  private Long referenceId;

  /**
   * TEXT column, so long messages are not cut at a VARCHAR length.
   */
  @Column(name = "message", columnDefinition = "TEXT")
  private String message;
}
