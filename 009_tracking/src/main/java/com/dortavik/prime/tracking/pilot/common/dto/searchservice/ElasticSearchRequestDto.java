/*
 * Describes a search: the index, a search string with the fields to search, filters mapping each
 * string key to a list of values, highlighter pre and post tags, and a result size.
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
public class ElasticSearchRequestDto {

  private String index;
  private String searchString;
  private List<String> searchFields;
  private Map<String, List<Object>> filters;
  private String highlighterPreTag;
  private String highlighterPostTag;
  private Integer size;

}
