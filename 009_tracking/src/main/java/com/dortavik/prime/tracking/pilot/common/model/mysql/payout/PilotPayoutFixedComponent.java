/*
 * JPA entity mapping one row of pilot_payout_fixed_component: a fixed payout amount tagged with a
 * component category and a component name. Both enums are stored as constant names. Lombok
 * generates the accessors, builder, toString and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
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
@Table(name = "pilot_payout_fixed_component")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotPayoutFixedComponent extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Stored with EnumType.STRING, so renaming a ComponentCategory constant stops existing rows from
   * reading back; reordering constants does not.
   */
  @Column(name = "pilot_payout_component_category")
  @Enumerated(EnumType.STRING)
  private ComponentCategory pilotPayoutComponentCategory;

  @Column(name = "pilot_payout_component_name")
  @Enumerated(EnumType.STRING)
  private ComponentName pilotPayoutComponentName;

  /**
   * A boxed Double, so a row with a null amount reads back as null, not zero.
   */
  @Column(name = "amount")
  private Double amount;

}
