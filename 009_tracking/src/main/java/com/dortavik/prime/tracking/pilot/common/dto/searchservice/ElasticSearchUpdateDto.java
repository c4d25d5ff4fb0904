/*
 * Describes an update: service and type, a value map, uniqueFields, a Joda expiry, and a boxed
 * Boolean incremental flag, which stays null after the no-args constructor unless it is set.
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
public class ElasticSearchUpdateDto {

  private String service;
  private String type;
  private Map<String, Object> data;
  private List<String> uniqueFields;
  private DateTime expiryTimestamp;
  private Boolean incremental;

}
