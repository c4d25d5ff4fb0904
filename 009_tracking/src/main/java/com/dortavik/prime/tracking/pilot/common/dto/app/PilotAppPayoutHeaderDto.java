/*
 * Extends the report header's attribute and label pair with a data type, so the app knows how to
 * render each payout column.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.dto.ReportHeaderDto;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppDataType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PilotAppPayoutHeaderDto extends ReportHeaderDto {

  private PilotAppDataType dataType;

  /**
   * Passes the attribute and label to the parent and keeps the type.
   */
  public PilotAppPayoutHeaderDto(String attribute, String headerLabel, PilotAppDataType datatype) {

    super(attribute, headerLabel);
    this.dataType = datatype;
  }
}
