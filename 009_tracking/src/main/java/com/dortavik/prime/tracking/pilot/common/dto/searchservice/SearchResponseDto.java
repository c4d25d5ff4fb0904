/*
 * Holds a search result as an index name plus a list of string-keyed value maps.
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
public class SearchResponseDto {

  private String index;
  private List<Map<String, Object>> data;

}
