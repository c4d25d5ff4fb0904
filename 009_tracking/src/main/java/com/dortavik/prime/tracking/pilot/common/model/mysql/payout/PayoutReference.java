/*
 * Maps pilot_payout_reference rows, each pointing a payout transaction at a record of some
 * ReferenceType and carrying extra ReferenceData. Envers auditing records a revision for each
 * insert, update and delete, and the reference data is stored through a custom converter column.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.converter.JsonReferenceDataJpaConverterJson;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.ReferenceData;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;

import javax.persistence.Column;
import javax.persistence.Convert;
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

@Entity
@Table(name = "pilot_payout_reference")
@Audited
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PayoutReference extends AbstractEntity {

  private static final long serialVersionUID = 1654060144746L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * The field name differs from the column, so JPQL uses transactionId while SQL uses
   * payout_transaction_id.
   */
  @Column(name = "payout_transaction_id") private Long transactionId;
  /**
   * Stored as the constant's name, so renaming a ReferenceType constant leaves existing rows
   * unreadable.
   */
  @Column(name = "reference_type") @Enumerated(value = EnumType.STRING) private ReferenceType referenceType;
  @Column(name = "reference_id") private Long referenceId;
  /**
   * The converter turns the object into the column value on write and back on read.
   */
  @Column(name = "reference_data") @Convert(converter = JsonReferenceDataJpaConverterJson.class)
  private ReferenceData referenceData;
}
