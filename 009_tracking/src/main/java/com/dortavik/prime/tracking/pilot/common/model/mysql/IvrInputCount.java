/*
 * JPA entity for the ivr_input_count table, whose rows hold only a database-generated id and a
 * sid. IvrInputCountRepository.countBySid counts these rows per sid.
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
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "ivr_input_count")
@Getter
@Setter
public class IvrInputCount extends AbstractEntity {

  /**
   * Assigned by the identity column on insert and null before the entity is saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "sid")
  private Long sid;

}
