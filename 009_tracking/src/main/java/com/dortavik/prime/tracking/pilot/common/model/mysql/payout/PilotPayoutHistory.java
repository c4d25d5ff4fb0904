/*
 * JPA entity for pilot_payout_history rows, each recording a payout status and remarks against a
 * payout id and a payout transaction id. Both ids are plain Long columns, not mapped associations,
 * so nothing here checks that the referenced rows exist.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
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

@Entity
@Table(name = "pilot_payout_history")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotPayoutHistory extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pilot_payout_id")
  private Long pilotPayoutId;

  @Column(name = "pilot_payout_transaction_id")
  private Long pilotPayoutTransactionId;

  /**
   * Stored by constant name, so renaming a PilotPayoutStatus constant leaves existing rows
   * unreadable.
   */
  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  private PilotPayoutStatus status;

  @Column(name = "remarks")
  private String remarks;

}
