/*
 * Carries one party's proof-of-delivery mapping: name, employee code, contact details, a client
 * warehouse id and type, and that party's documents. Lombok generates the accessors, builder, both
 * constructors and toString, and Jackson skips unknown JSON properties.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;

import java.util.List;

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
@JsonIgnoreProperties (ignoreUnknown = true)
public class PodMapDto {
  private String name;
  private String empCode;
  private String contactName;
  private String contact;
  private Long cwhId;
  private ClientWarehouseType clientWarehouseType;
  // This stays null unless it is set, because the builder and the no-args constructor give it no
  // default.
  private List<PodDocumentDTO> podDocumentDTOs;
}
