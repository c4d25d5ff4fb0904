/*
 * Holds the trip query criteria shared by the trip-book and invoice filters: lists of client
 * codes, journey ids and order ids, plus a from and to date.
 */
package com.dortavik.prime.billing.retail.dto;

import java.beans.ConstructorProperties;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The builder creates only this base class; the subclasses get no builder from it.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"cmsClientCode", "journeyId", "orderId", "fromDate", "toDate"})))
@Builder
public class RetailTripBookBaseFilterDTO {
  private List<String> cmsClientCode;
  private List<String> journeyId;
  private List<String> orderId;
  // Both bounds are boxed Longs, so either one can be null.
  private Long fromDate;
  private Long toDate;
}
