/*
 * JPA entity for the "account_transaction" table, recording an amount moved from a debit account
 * to a credit account, with each side's client. The unique constraint over transaction_number,
 * debit_account_id and credit_account_id lets a transaction number repeat only with a different
 * pair of accounts.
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
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "account_transaction",uniqueConstraints = { @UniqueConstraint(columnNames = { "transaction_number", "debit_account_id","credit_account_id" })
})
public class AccountTransaction  extends AbstractEntity {

  private static final long serialVersionUID = 1654060144772L;

  @Id
  @Column(name = "id")
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  protected Long id;

  // Both account ids are plain Long columns rather than mapped associations, so loading a
  // transaction never loads the Account rows.
  @Column(name = "debit_account_id")
  private Long debitAccountId;

  @Column(name = "credit_account_id")
  private Long creditAccountId;

  @Column(name = "amount")
  private BigDecimal amount;

  @Column(name = "transaction_number")
  private String transactionNumber;

  // Both client columns store the enum constant's name as a string.
  @Column(name = "debit_client")
  @Enumerated(EnumType.STRING)
  private ClientEnum debitClient;

  @Column(name = "credit_client")
  @Enumerated(EnumType.STRING)
  private ClientEnum creditClient;

}
