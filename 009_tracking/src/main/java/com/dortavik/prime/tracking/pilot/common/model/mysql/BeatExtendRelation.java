/*
 * JPA entity for beat_extend_relation, which links a node, given by type and id, to a pilot, a
 * duty and a vnt. It also holds the neighbouring previous and next vnt ids, an execution timestamp
 * and an ETA. Lombok supplies the builder, constructors, accessors and toString.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;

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

import org.joda.time.DateTime;

@Builder
@Entity
@Setter
@Getter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "beat_extend_relation")
public class BeatExtendRelation {

  /**
   * The key comes from an identity column and stays null until the row is inserted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;
  
  @Column(name = "node_id")
  private Long nodeId;

  /**
   * The node type is stored by constant name, so renaming a NodeType constant breaks existing
   * rows.
   */
  @Column(name = "node_type")
  @Enumerated(EnumType.STRING)
  private NodeType nodeType;

  @Column(name = "execution_timestamp")
  private DateTime executionTimestamp;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "vnt_id")
  private Long vntId;
  
  @Column(name = "eta")
  private DateTime eta;
  
  /**
   * The previous and next vnt ids are plain Long columns, not JPA associations, so nothing is
   * loaded or cascaded through them.
   */
  @Column(name = "next_vnt_id")
  private Long nextVntId;
  
  @Column(name = "previous_vnt_id")
  private Long previousVntId;
  
  @Column(name = "duty_id")
  private Long dutyId;
}
