/*
 * Pairs a source and destination descriptor with an optional via label, and its static equals
 * treats two pairs as the same route leg while ignoring isNextTrip.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class NodeDescriptorPairDTO {

  private NodeDescriptorDTO source;

  private NodeDescriptorDTO destination;

  private String via;

  private  Boolean isNextTrip;


  public static boolean equals(NodeDescriptorPairDTO pair1, NodeDescriptorPairDTO pair2) {

    // Both via values null counts as a match, while only one null does not; a null source or
    // destination throws through NodeDescriptorDTO.equals.
    return NodeDescriptorDTO.equals(pair1.source, pair2.source)
        && NodeDescriptorDTO.equals(pair1.destination, pair2.destination)
        && ((pair1.via==null && pair2.via==null ) || (pair1.via!=null && pair2.via !=null && pair1.via.equals(pair2.via)));
  }
}
