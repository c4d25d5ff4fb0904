/*
 * JPA entity for the audited "account" table that holds a balance for a client enum value and a
 * ref id. The table's unique constraint on client_id and ref_id allows only one account row for
 * each pair of those values.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.wallet;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.service.accountant.enums.ClientEnum;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.Audited;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Entity
@Audited
@Table(name = "account", uniqueConstraints = { @UniqueConstraint(columnNames = { "client_id", "ref_id" })
})
public class Account extends AbstractEntity {

  private static final long serialVersionUID = 1654060144771L;

  // The database identity column assigns this value on insert, so it stays null until the entity
  // is persisted.
  @Id
  @Column(name = "id")
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  protected Long id;

  // Stored as the constant's name, so renaming a ClientEnum constant would break rows that already
  // exist.
  @Enumerated(EnumType.STRING)
  @Column(name = "client_id")
  private ClientEnum clientId;
  @Column(name = "balance")
  private BigDecimal balance;
  @Column(name = "ref_id")
  private String refId;
  @Column(name = "latest_transaction_id")
  private String latestTransactionId;

  // Leaves id and latestTransactionId null; the id is filled in on insert.
  public Account(ClientEnum clientId, BigDecimal balance,String refId) {
    this.clientId = clientId;
    this.balance = balance;
    this.refId = refId;
  }
}
