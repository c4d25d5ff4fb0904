/*
 * Mutable pair of a node id and its NodeType, with a builder, setters, and both no-arg and
 * all-args constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.dortavik.athena.utility.enums.NodeType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BasicNodeDTO {

  private Long nodeId;

  private NodeType nodeType;

}
