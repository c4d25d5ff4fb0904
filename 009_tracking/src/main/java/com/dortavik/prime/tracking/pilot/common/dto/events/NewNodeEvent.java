/*
 * Vehicle event naming a node by id and type, with a separate string id and a message, exposed
 * through getters only.
 */
package com.dortavik.prime.tracking.pilot.common.dto.events;

import com.dortavik.athena.utility.enums.NodeType;

import lombok.Getter;

@Getter
public class NewNodeEvent extends VehicleBaseEvent {

  private String id;
  private Long nodeId;
  private NodeType nodeType;
  private String message;
}
