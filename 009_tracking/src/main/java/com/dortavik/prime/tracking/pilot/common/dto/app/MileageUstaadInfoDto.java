/*
 * Pairs a header with a list of text points. Because the all-args constructor is package-private,
 * code in other packages must build instances through the builder.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Getter
@Setter
@ToString
public class MileageUstaadInfoDto {
  private String header;

  private List<String> points;
}
