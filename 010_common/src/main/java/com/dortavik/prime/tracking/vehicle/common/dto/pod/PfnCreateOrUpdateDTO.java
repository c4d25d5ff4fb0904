/*
 * Mutable request holder for creating or updating a Pfn: an optional Pfn id, a list of pod
 * tracking ids, the PfnCreateAction to perform and courier dispatch details, with Lombok
 * generating accessors, both constructors and toString.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import com.dortavik.prime.tracking.vehicle.common.enums.pod.PfnCreateAction;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class PfnCreateOrUpdateDTO {
  private Long                pfnId;
  private List<Long>          podTrackingIds;
  private PfnCreateAction     pfnCreateAction;
  private Long                collectionNodeId;
  private String              courierCompanyName;
  private String              courierId;
  /**
   * Dispatch time is a raw Long here, while PfnDetailsDto uses a DateTime.
   */
  private Long                dispatchTimeStamp;
  private String              dispatchedBy;
  private String              fromLocation;
  private String              toLocation;
}
