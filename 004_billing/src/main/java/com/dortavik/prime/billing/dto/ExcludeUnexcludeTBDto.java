/*
 * Carries two id lists, one to exclude and one to un-exclude.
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
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ExcludeUnexcludeTBDto {
  /**
   * The lists have no default value, so any list left unset through the builder or the no-arg
   * constructor is null.
   */
  List<Long> excludedIds;

  List<Long> unexcludedIds;
}
