/*
 * Extends a performance measure with two further rating strings, mileageRating22 and
 * mileageRating32.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot_perf;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class MileagePerformanceParamDto extends PerformanceParamDto {

  String mileageRating22;
  String mileageRating32;

  /**
   * This constructor is package-private and also fills the parent's six values through super,
   * whereas Lombok's all-args constructor sets only the two fields declared here.
   */
  MileagePerformanceParamDto(String rating, String numeratorName, String numerator,
    String denominatorName, String denominator, Boolean higherIsBetter, String rating22,
    String rating32) {
    super(rating, numeratorName, numerator, denominatorName, denominator, higherIsBetter);
    this.mileageRating22 = rating22;
    this.mileageRating32 = rating32;
  }
}
