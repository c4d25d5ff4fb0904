/*
 * Carries one record to store: service and type, a single string-keyed value map, and a Joda
 * DateTime expiry; it is the single-map form of ElasticSearchBulkInputDto.
 */
package com.dortavik.prime.tracking.pilot.common.dto.searchservice;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ElasticSearchInputDto {

  private String service;
  private String type;
  private Map<String, Object> data;
  private DateTime expiryTimestamp;

}
