/*
 * Describes a delete request: service and type, a list of strings in uniqueFields, and one
 * string-keyed map of values in data.
 */
package com.dortavik.prime.tracking.pilot.common.dto.searchservice;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ElasticSearchDeleteDto {

  private String service;
  private String type;
  private List<String> uniqueFields;
  private Map<String, Object> data;

}
