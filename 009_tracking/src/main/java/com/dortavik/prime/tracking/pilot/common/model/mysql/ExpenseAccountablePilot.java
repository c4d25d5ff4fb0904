/*
 * Maps one row of expense_accountable_pilot, naming the pilot accountable for expenses of one vnt
 * id; Envers auditing keeps a revision history of each change, and Lombok adds a builder plus
 * empty and all-field constructors.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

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

import org.hibernate.envers.Audited;

/**
 * Entity class signifies expense accountable pilot of a particular vnt id.
 */
@Getter
@Setter
@ToString
@Builder
@Entity
@Audited
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "expense_accountable_pilot")
public class ExpenseAccountablePilot extends AbstractEntity {

  private static final long serialVersionUID = 1654060144665L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Declared non-null for the column while pilotId is not, so a row can hold a vnt id with no
   * pilot set.
   */
  @Column(name = "vnt_id", nullable = false)
  private Long vntId;

  @Column(name = "pilot_id")
  private Long pilotId;

}
