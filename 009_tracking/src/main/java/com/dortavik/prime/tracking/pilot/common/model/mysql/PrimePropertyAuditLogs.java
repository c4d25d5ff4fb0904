/*
 * Maps a row of prime_property_audit_logs, made of an event type, a text of data changes and the
 * id of the property the entry belongs to.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.CashlessPilotRole;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import java.io.Serializable;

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

@Entity
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "prime_property_audit_logs")
public class PrimePropertyAuditLogs extends AbstractEntity
    implements Serializable {

  /**
   * Fixed so that the serialized form stays compatible when the class is recompiled.
   */
  private static final long serialVersionUID = 1654060144682L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * The enum constant's name is stored rather than its ordinal.
   */
  @Column(name = "event_type")
  @Enumerated(EnumType.STRING)
  private CashlessPilotRole eventType;

  @Column(name = "data_changes")
  private String dataChanges;

  /**
   * This is a plain id column with no JPA relation, so loading the entry does not load the
   * property.
   */
  @Column(name = "prime_property_id")
  private Long primePropertyId;
}
