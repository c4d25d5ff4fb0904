/*
 * Maps one row of the penalty_desc table, pairing a penalty type string with an amount and a
 * description. Lombok generates the accessors, toString, a builder and both constructors, and the
 * builder goes through the all-arguments constructor.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import java.math.BigDecimal;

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

@Entity
@Table(name = "penalty_desc")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PenaltyDesc extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "penalty_type")
  private String penaltyType;

  /**
   * BigDecimal keeps the amount exact in decimal, avoiding the rounding a double would add to
   * values such as 0.10.
   */
  @Column(name = "amount")
  private BigDecimal amount;

  @Column(name = "description")
  private String description;

}
