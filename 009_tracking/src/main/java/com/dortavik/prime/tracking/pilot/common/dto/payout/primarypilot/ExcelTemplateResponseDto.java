/*
 * Holds a single URL string in a Lombok bean with a builder, accessors and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties("s3Url")))
@NoArgsConstructor
@ToString
public class ExcelTemplateResponseDto {

  // The field is package-private, but callers reach it through the generated getS3Url and
  // setS3Url.
  String s3Url;
}
