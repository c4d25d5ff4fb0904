/*
 * Pairs a full trip booking with the compact client identity, so one object carries both the trip
 * and its client.
 */
package com.dortavik.prime.billing.retail.dto;

import java.beans.ConstructorProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"tripBookDTO", "clientLiteDTO"})))
@NoArgsConstructor
@Builder
public class RetailTripBookDetailDTO {
  private RetailTripBookDTO tripBookDTO;
  private RetailClientLiteDTO clientLiteDTO;
}
