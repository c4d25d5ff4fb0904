package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.dortavik.prime.tracking.pilot.common.dto.eta.ApolloNodeDto;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@ToString
@Builder
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor
public class EtaRequestDto{

  @Getter @Setter
  private ApolloNodeDto lastNode;

  // It is the out time for node if ETA is calculated after out event
  //                              else departure time for node.
  @Getter @Setter
  private DateTime lastNodeReferenceTimestamp;

  @Getter @Setter
  private DateTime lastNodeArrivalTimestamp; // non null if ETA is calculated before out event

  @Getter @Setter
  private DateTime lastNodeDepartureTimestamp;

  @Getter @Setter
  private List<ApolloNodeDto> wayPointsNodeIdTypeList;

  @Getter @Setter
  private DateTime placementTimestamp;

  /**
   * The first node becomes lastNode, and the remaining nodes become waypoints in their original
   * order. For example, nodes [A, B, C] give lastNode A and waypoints [B, C].
   */
  public EtaRequestDto(List<? extends IPrimeNode> nodesList, DateTime firstNodeOutTime) {
    // An empty list throws IndexOutOfBoundsException here. The reference and arrival timestamps
    // stay null with this constructor.
    this.lastNode = new ApolloNodeDto(nodesList.get(0));
    this.lastNodeDepartureTimestamp = firstNodeOutTime;
    // The waypoints are collected into a new list, so later edits to nodesList do not change them.
    this.wayPointsNodeIdTypeList = nodesList.subList(1, nodesList.size()).stream()
      .map(x -> new ApolloNodeDto(x))
      .collect(Collectors.toList());
  }
}
