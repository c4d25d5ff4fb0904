/*
 * Groups a source and destination node with an optional via label and next-trip flag. Two pairs
 * are matched by comparing their endpoints through the node helper.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class NodeDescriptorPairDTO {

  private NodeDescriptorDTO source;
  private NodeDescriptorDTO destination;
  private String via;
  private Boolean isNextTrip;

  public static boolean equals(NodeDescriptorPairDTO pair1,
                               NodeDescriptorPairDTO pair2) {
    // Via matches when both are null or both are equal strings, so null never equals "X";
    // isNextTrip is not compared.
    return NodeDescriptorDTO.equals(pair1.source, pair2.source)
        && NodeDescriptorDTO.equals(pair1.destination, pair2.destination)
        && (pair1.via == null && pair2.via == null
        || pair1.via != null && pair2.via != null && pair1.via.equals(pair2.via));
  }
}
