/*
 * Builds an ETA request from a vehicle's ordered node list. Both factories put the first node in
 * previousNode and every later node, in list order, in waypoints. Each node goes through
 * ApolloNodeDto's IPrimeNode constructor, so only node id and type are filled. The start-time
 * factory sets departureTime and the end-time factory sets placementTime. Neither sets location,
 * locationTime or arrivalTime.
 */
package com.dortavik.prime.tracking.pilot.common.dto.eta;

import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ApolloEtaRequestDto {

  private String vehicleNumber;

  private ApolloNodeDto location;

  private DateTime locationTime;

  private String client;

  private String vehicleType;

  private List<ApolloNodeDto> waypoints;

  private ApolloNodeDto previousNode;

  private DateTime arrivalTime;

  private DateTime departureTime;

  private DateTime placementTime;



  public static ApolloEtaRequestDto createForStartTime(
      String vehicleNumber,
      String vehicleType,
      String clientCode,
      List<? extends IPrimeNode> nodeList,
      DateTime firstNodeOutTime
  ) {
    ApolloEtaRequestDto dto = new ApolloEtaRequestDto();
    dto.vehicleNumber = vehicleNumber;
    dto.vehicleType = vehicleType;
    dto.client = clientCode;
    // subList(1, size) skips the first node because it becomes previousNode. For example, a
    // three-node list yields two waypoints, and a one-node list yields none. An empty nodeList
    // throws here.
    dto.waypoints = nodeList.subList(1, nodeList.size()).stream()
        .map(x -> new ApolloNodeDto(x)).collect(Collectors.toList());
    dto.previousNode = new ApolloNodeDto(nodeList.get(0));
    dto.departureTime = firstNodeOutTime;
    return dto;
  }

  /**
   * Takes the same inputs as createForStartTime, with the time argument placed before the list,
   * and fills the same node fields.
   */
  public static ApolloEtaRequestDto createForEndTime(
      String vehicleNumber,
      String vehicleType,
      String clientCode,
      DateTime lastNodeReachTime,
      List<? extends IPrimeNode> nodeList
  ) {
    ApolloEtaRequestDto dto = new ApolloEtaRequestDto();
    dto.vehicleNumber = vehicleNumber;
    dto.vehicleType = vehicleType;
    dto.client = clientCode;
    dto.previousNode = new ApolloNodeDto(nodeList.get(0));
    dto.waypoints = nodeList.subList(1, nodeList.size()).stream()
        .map(x -> new ApolloNodeDto(x)).collect(Collectors.toList());
    // The last node's reach time is stored in placementTime, not arrivalTime.
    dto.placementTime = lastNodeReachTime;
    return dto;
  }

}
