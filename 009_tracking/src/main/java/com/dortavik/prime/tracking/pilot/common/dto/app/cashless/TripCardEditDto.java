/*
 * States for one trip id whether its card is editable, with an accompanying message. It is built
 * through the builder, the constructors or the setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TripCardEditDto {
  private Long tripId;
  private Boolean editable;
  private String message;
}
