/*
 * Maps the pilot_states table, one row per pilot, keyed directly by pilot id. It holds the pilot's
 * displayed state, the node and time at which the pilot is next available, the parent hub, the
 * vehicle, and the time the pilot is allocated until. Envers audits every change. Besides the
 * Lombok constructors, a two-argument constructor creates a row with only id and hub set.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.DisplayPilotState;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import java.beans.ConstructorProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.Audited;
import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties(value = {"pilotId", "pilotState", "nextAvailableNodeId", "nextAvailableNodeType", "parentHubId", "nextAvailableTimestamp", "vehicleNumber", "allocatedTillTime"})))
@Entity
@Table(name = "pilot_states")
@Audited
public class PilotStates extends AbstractEntity {

  private static final long serialVersionUID = 1654060144677L;

  // There is no generated value, so the caller must set pilotId before persisting. A second row
  // for the same pilot collides on the key.
  @Id
  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "pilot_state")
  @Enumerated(EnumType.STRING)
  private DisplayPilotState pilotState;

  @Column(name = "next_available_node_id")
  private Long nextAvailableNodeId;

  @Column(name = "next_available_node_type")
  @Enumerated(EnumType.STRING)
  private NodeType nextAvailableNodeType;

  @Column(name = "parent_hub_id")
  private Long parentHubId;

  // The field name differs from its column name, next_availability_time.
  @Column(name = "next_availability_time")
  private DateTime nextAvailableTimestamp;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "allocated_till_time")
  private DateTime allocatedTillTime;

  // Creates a bare state with every other field null, so the state, the next available node and
  // the times are all unset until they are assigned.
  public PilotStates(Long pilotId, Long parentHubId) {
    this.pilotId = pilotId;
    this.parentHubId = parentHubId;
  }
}
