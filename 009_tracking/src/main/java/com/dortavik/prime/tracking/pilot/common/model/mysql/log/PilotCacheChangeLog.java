/*
 * Hibernate entity for the pilot_cache_change_log table, one row per logged snapshot of a pilot's
 * state, its home, current and allocation nodes, and its availability times. Lombok generates
 * accessors, a builder and an all-arguments constructor over every field. The no-arguments
 * constructor lets JPA instantiate rows it loads.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.log;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.PilotState;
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

import org.joda.time.DateTime;

/**
 * The class PilotCacheChangeLog.
 */
@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Entity
@Table(name = "pilot_cache_change_log")
public class PilotCacheChangeLog extends AbstractEntity {

  /**
   * Fixed so serialized instances stay compatible across rebuilds of the class.
   */
  private static final long serialVersionUID = 1654060144736L;

  /**
   * Left null when built; the database assigns it on insert through an identity column.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "home_node_id")
  private Long homeNodeId;

  /**
   * Stored as the constant's name, so renaming a NodeType constant makes existing rows unreadable
   * while reordering constants does not; the same holds for every enum column here.
   */
  @Column(name = "home_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType homeNodeType;

  @Column(name = "current_node_id")
  private Long currentNodeId;

  @Column(name = "current_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType currentNodeType;

  @Column(name = "allocation_node_id")
  private Long allocationNodeId;

  @Column(name = "allocation_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType allocationNodeType;

  @Column(name = "pilot_state")
  @Enumerated(EnumType.STRING)
  private PilotState pilotState;

  @Column(name = "next_available_time")
  private DateTime nextAvailableTimestamp;

  @Column(name = "initial_nat")
  private DateTime initialNAT;

}
