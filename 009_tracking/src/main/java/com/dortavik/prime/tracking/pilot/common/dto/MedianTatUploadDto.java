/*
 * Holds one uploaded median TAT between a start node and an end node, each given by type and id,
 * with the value in whole minutes.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.athena.utility.enums.NodeType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Builder
public class MedianTatUploadDto {
  private Long startNodeId;
  private NodeType startNodeType;
  private Long endNodeId;
  private NodeType endNodeType;
  private Long tatInMinutes;
}
