/*
 * Represents a tracking node as an id plus a NodeType, with an optional display name, and builds
 * that shape from fuel pump, hub, client warehouse and workshop records or from other node views.
 * Equality and hashing use only id and type, so two instances for the same node with different
 * display names are equal. getKey writes the pair as "id:type" and the three static getters parse
 * strings of that form back into an id, a type or a new NodeDto.
 */
package com.dortavik.prime.tracking.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Workshop;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.util.StringUtils;

@ToString
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(of = {"nodeId", "nodeType"})
public class NodeDto implements IPrimeNode, Serializable {

  private static final long serialVersionUID = 2041367421189624529L;

  protected Long nodeId;
  protected NodeType nodeType;
  protected String displayName;

  public NodeDto(Long nodeId, NodeType nodeType) {
    this.nodeId = nodeId;
    this.nodeType = nodeType;
  }

  // Only id and type are copied here, so the display name stays null.
  public NodeDto(VehicleNodeTrackingDto vntDto) {
    this.nodeId = vntDto.getNodeId();
    this.nodeType = vntDto.getNodeType();
  }

  public NodeDto(NodeDto dto) {
    this.nodeId = dto.getNodeId();
    this.nodeType = dto.getNodeType();
    this.displayName = dto.getDisplayName();
  }

  public NodeDto(FuelPump fp) {
    this.nodeId = fp.getId();
    this.nodeType = NodeType.FUEL_PUMP;
    this.displayName = fp.getDisplayName();
  }

  // Hubs are recorded as PITSTOP nodes and use the hub code, not a name, as the display name.
  public NodeDto(Hub h) {
    this.nodeId = h.getId();
    this.nodeType = NodeType.PITSTOP;
    this.displayName = h.getCode();
  }

  public NodeDto(ClientWarehouse cwh) {
    this.nodeId = cwh.getId();
    this.nodeType = NodeType.CLIENT_WAREHOUSE;
    this.displayName = cwh.getDisplayName();
  }

  public NodeDto(Workshop workshopDto) {
    this.nodeId = workshopDto.getId();
    this.nodeType = NodeType.WORKSHOP;
    displayName = workshopDto.getName();
  }

  // As with the tracking-record constructor, the display name is not carried over.
  public NodeDto(IPrimeNode iPrimeNode) {
    this.nodeId = iPrimeNode.getNodeId();
    this.nodeType = iPrimeNode.getNodeType();
  }

  // Takes the text before the first colon as the id, for example "42:PITSTOP" gives 42. A null or
  // empty key, or one with no colon, gives null. "42:" also gives null because split drops the
  // trailing empty part. A non-numeric id part throws NumberFormatException.
  public static Long getNodeIdFromKey(String key) {
    if (StringUtils.isEmpty(key)) {
      return null;
    }

    String[] nodeIdTypeList = key.split(":");

    if (nodeIdTypeList.length < 2) {
      return null;
    }

    return Long.valueOf(nodeIdTypeList[0]);
  }

  public static NodeDto getNodeFromKey(String key) {
    if (StringUtils.isEmpty(key)) {
      return null;
    }

    String[] nodeIdTypeList = key.split(":");

    if (nodeIdTypeList.length < 2) {
      return null;
    }

    // An unknown type name makes NodeType.valueOf throw IllegalArgumentException instead of
    // returning null.
    return new NodeDto(Long.valueOf(nodeIdTypeList[0]), NodeType.valueOf(nodeIdTypeList[1]));
  }

  public static NodeType getNodeTypeFromKey(String key) {
    if (StringUtils.isEmpty(key)) {
      return null;
    }

    String[] nodeIdTypeList = key.split(":");

    if (nodeIdTypeList.length < 2) {
      return null;
    }

    return NodeType.valueOf(nodeIdTypeList[1]);
  }

  // Kept out of JSON. When id or type is missing the key is empty, which the parsers above turn
  // into null.
  @JsonIgnore
  public String getKey() {
    return (null == this.nodeId || null == this.nodeType ? "" : this.nodeId + ":" + this.nodeType);
  }
}
