/*
 * Maps a row of the reason table: an internal reason and sub-reason, client-facing versions of
 * both, and a category. Lombok supplies the accessors, the builder and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.ReasonCategory;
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
import lombok.ToString;

@Entity
@Table(name = "reason")
@Getter
@Setter
@Builder
@ToString(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class Reason extends AbstractEntity implements Serializable {

  /**
   * A fixed serialVersionUID keeps serialized instances readable after this class is recompiled.
   */
  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "reason")
  private String reason;

  @Column(name = "sub_reason")
  private String subReason;

  @Column(name = "client_facing_reason")
  private String clientFacingReason;

  @Column(name = "client_facing_sub_reason")
  private String clientFacingSubReason;

  /**
   * The category is stored by name, so a renamed ReasonCategory constant no longer matches
   * existing rows.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "reason_category")
  private ReasonCategory reasonCategory;
}
