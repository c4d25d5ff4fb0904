/*
 * Bundles the settings for an auto-allocation pass: log marker, reference time, simulation flag,
 * open and close window times, the node list, two dry-run node lists and an allocation window
 * length. Instances come from the builder, either generated constructor, or the copy constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilotManagement;

import com.dortavik.prime.tracking.common.dto.NodeDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotAutoAllocationParamsDto {

  private String logMarker;
  private DateTime referenceTime;
  /**
   * The builder fills simulation with false unless a value is given.
   */
  @Builder.Default
  private Boolean simulation = false;
  private DateTime openWindow;
  private DateTime closeWindow;
  private List<NodeDto> nodeList;
  private List<NodeDto> dryRunWOVNodes;
  private List<NodeDto> dryRunWVNodes;
  private Long autoAllocationWindow;

  // Copies every field except closeWindow.
  public PilotAutoAllocationParamsDto(PilotAutoAllocationParamsDto params) {
    this.logMarker = params.getLogMarker();
    this.referenceTime = params.getReferenceTime();
    this.simulation = params.getSimulation();
    this.openWindow = params.getOpenWindow();
    this.nodeList = params.getNodeList();
    this.dryRunWOVNodes = params.getDryRunWOVNodes();
    this.dryRunWVNodes = params.dryRunWVNodes;
    this.autoAllocationWindow = params.getAutoAllocationWindow();
  }
}
