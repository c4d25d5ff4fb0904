/*
 * Maps one row of the pilot_trip_relation table to a mutable object that persistence code reads
 * and writes through Lombok-generated getters, setters, a builder, and no-argument and
 * all-argument constructors. Each field binds to the column named in its annotation. Linked
 * records such as the pilot, node and vnt entries are held only as numeric ids, with no
 * relationship mapping.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.pilot.common.enums.MatchType;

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

@Entity
@NoArgsConstructor
@Table(name = "pilot_trip_relation")
@Builder
@AllArgsConstructor
@ToString
@Getter
@Setter
public class PilotTripRelation {

  /**
   * The database assigns the id on insert through an identity column, so an object built without
   * one keeps a null id until it is saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "attempt_id")
  private String attemptId;

  /**
   * Stored as the constant's name rather than its ordinal, so reordering MatchType is harmless,
   * but renaming a constant leaves existing rows with values that no longer match it.
   */
  @Column(name = "match_type")
  @Enumerated(value = EnumType.STRING)
  private MatchType matchType;

  @Column(name = "start_timestamp")
  private DateTime startTimestamp;

  @Column(name = "end_timestamp")
  private DateTime endTimestamp;

  @Column(name = "node_id")
  private Long nodeId;

  @Column(name = "node_type")
  @Enumerated(value = EnumType.STRING)
  private NodeType nodeType;

  @Column(name = "execution_timestamp")
  private DateTime executionTimestamp;

  /**
   * These are Boolean wrappers rather than primitives, so the columns can hold null as a third
   * state distinct from false.
   */
  @Column(name = "recommended")
  private Boolean recommended;

  @Column(name = "allowed")
  private Boolean allowed;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "nat")
  private DateTime nat;

  @Column(name = "initial_nat")
  private DateTime initialNAT;

  /**
   * Like matchType and nodeType, this is persisted by name, so PilotState constants must keep
   * their names for stored rows to load.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "pilot_state")
  private PilotState pilotState;

  @Column(name = "vnt_id")
  private Long vntId;

  @Column(name = "eta")
  private DateTime eta;

  @Column(name = "etd")
  private DateTime etd;

  @Column(name = "required_pilot_count")
  private Long requiredPilotCount;

  @Column(name = "priority")
  private Long priority;

  @Column(name = "next_vnt_id")
  private Long nextVntId;
}
