/*
 * Adds a route name and a list of node tracking entries to the trip-only fields. Nodes are
 * appended one at a time, and the first or last node comes from sorting the list in its natural
 * order.
 */
package com.dortavik.prime.tracking.pilot.common.dto.trip;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.util.CollectionUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
@NoArgsConstructor
public class LinehaulTripDto extends LinehaulTripOnlyDto {

  private List<VehicleNodeTrackingDto> nodeList;
  private String routeName;

  public LinehaulTripDto(LinehaulTripOnlyDto onlyDto) {
    super(onlyDto);
  }

  /**
   * The list is created on the first add and stays null until then.
   */
  public void addNode(VehicleNodeTrackingDto nodeDto) {
    if (nodeList == null) {
      nodeList = new ArrayList<>();
    }
    nodeList.add(nodeDto);
  }

  public VehicleNodeTrackingDto getLastNode() {
    if(CollectionUtils.isEmpty(nodeList))  {
      return null;
    }
    // Sorting happens in place, so the stored list stays reordered for later callers.
    Collections.sort(nodeList);
    return nodeList.get(nodeList.size()-1);
  }

  public VehicleNodeTrackingDto getFirstNode() {
    if(CollectionUtils.isEmpty(nodeList))  {
      return null;
    }
    Collections.sort(nodeList);
    return nodeList.get(0);
  }
}
