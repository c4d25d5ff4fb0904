/*
 * Holds one named charge as a display name, a key and a BigDecimal amount. It sits outside the
 * BasicDetailDto hierarchy, so it carries no section labels.
 */
package com.dortavik.prime.billing.dto.tripbook;

import java.math.BigDecimal;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * The no-args constructor leaves all three fields null.
 */
@Builder
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
public class TripBookChargeDto {

  String chargeDisplayName;
  String chargeKey;
  BigDecimal chargeValue;
}
