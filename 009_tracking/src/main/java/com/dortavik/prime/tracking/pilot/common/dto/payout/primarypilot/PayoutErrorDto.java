/*
 * Pairs a display message with a PayoutStatus value in a mutable Lombok bean with a builder,
 * accessors and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PayoutStatus;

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
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"displayMessage", "payoutStatus"})))
@NoArgsConstructor
@ToString
public class PayoutErrorDto {

  // Either field may be null, since no constructor or setter checks its value.
  String displayMessage;
  PayoutStatus payoutStatus;
}
