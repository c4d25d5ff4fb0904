/*
 * Mutable description of one client communication: the event type and its time, the node and pilot
 * involved, the placement time and the communication type, all keyed by lhtId. There is no
 * no-argument constructor, so instances come from the builder.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.vehicle.common.enums.ClientCommunicationEventType;
import com.dortavik.prime.tracking.vehicle.common.enums.ClientCommunicationType;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@ToString
public class ClientCommunicationDto {
  private Long lhtId;
  private NodeType nodeType;
  private Long nodeId;
  private Long pilotId;
  private DateTime eventTimestamp;
  private DateTime placementTimestamp;
  private ClientCommunicationEventType eventType;
  private ClientCommunicationType communicationType;
}
