/*
 * Holds a pilot id, from and to nodes and a start time for a dry-run WOV. The fields are
 * package-private and also exposed through Lombok getters and setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.common.dto.NodeDto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class DryRunWOVDTO {

  Long pilotId;
  NodeDto fromNode;
  NodeDto toNode;
  DateTime startTime;

}
