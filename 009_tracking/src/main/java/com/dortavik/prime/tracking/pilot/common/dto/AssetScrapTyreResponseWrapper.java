/*
 * Wraps a list of per-tyre scrap results so they travel as one object; unless it is set, the
 * builder leaves the list null, not empty.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Builder
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class AssetScrapTyreResponseWrapper {
  List<AssetScrapTyreResponseDto> assetScrapTyreResponseDtoList;
}
