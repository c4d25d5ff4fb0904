/*
 * Groups the per-warehouse loading and unloading charge details of one journey under its journey
 * id; Lombok supplies accessors, builder and constructors.
 */
package com.dortavik.prime.billing.dto;

import java.util.List;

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
public class LoadingUnloadingChargeWrapperDto {

  private String journeyId;
  private List<LoadingChargeDetailDto> loadingUnloadingChargeDtos;

}
