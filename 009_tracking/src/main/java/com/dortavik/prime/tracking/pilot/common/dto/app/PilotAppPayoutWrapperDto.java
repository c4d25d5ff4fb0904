/*
 * Wraps a payout report for the app as three parts: the report rows, the column headers that
 * describe them, and footer blocks.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.beans.ConstructorProperties;
import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"pilotPayoutReportList",
    "headerList", "footerList"
})))
public class PilotAppPayoutWrapperDto {

  // A raw Collection, so the element type is not checked here and callers decide what kind of row
  // objects go in.
  private Collection pilotPayoutReportList;
  private List<PilotAppPayoutHeaderDto> headerList;
  private List<PilotAppBlockDto> footerList;
}
