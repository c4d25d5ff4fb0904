/*
 * Describes a pass as a header, a sub-header and a list of item strings. It is built through the
 * builder or either generated constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@Builder
@Getter
@Setter
@NoArgsConstructor
public class PassDto {
  String header;
  String subHeader;
  List<String> items;
}
