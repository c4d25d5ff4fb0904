/*
 * Names a MileageUstaad by id, with a type string and a text, behind Lombok accessors and
 * constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MileageUstaadSelectionNotificationDto {

  private Long mileageUstaadId;
  private String type;
  private String text;

}
