/*
 * Holds one charge amount for a client warehouse, tagged with its activity type; Lombok generates
 * accessors, builder, toString and both constructors.
 */
package com.dortavik.prime.billing.dto;

import com.dortavik.prime.billing.enums.ClientWarehouseActivityType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Setter
public class LoadingChargeDetailDto {
  private Long clientWarehouseId;

  private ClientWarehouseActivityType loadingUnloadingFlag;

  private Double charges;

}
