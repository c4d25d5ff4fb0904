/*
 * Describes one POD field to digitize: its section type, name and value, whether it is required,
 * and a cwhId with its cwhUniqueCode.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class PodDigitizeElementDto {

  private String sectionType;
  private String fieldName;
  private String fieldValue;
  /**
   * Boxed, so it can be null as well as true or false.
   */
  private Boolean isRequired;
  private Long cwhId;
  private String cwhUniqueCode;
}
