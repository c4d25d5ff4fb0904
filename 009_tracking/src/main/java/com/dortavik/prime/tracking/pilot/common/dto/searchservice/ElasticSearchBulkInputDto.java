/*
 * Groups several records for one bulk request: a service and type, a list of string-keyed value
 * maps, and one Joda DateTime expiry shared by all of them.
 */
package com.dortavik.prime.tracking.pilot.common.dto.searchservice;

import java.util.List;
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
public class ElasticSearchBulkInputDto {

  private String service;
  private String type;
  private List<Map<String, Object>> data;
  private DateTime expiryTimestamp;

}
