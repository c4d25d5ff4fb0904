/*
 * Groups a pilot id with one payout entity and its component entities. Only an all-args
 * constructor is generated, so all three are passed together.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayout;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor
public class PilotPayoutWrapperDto {

  Long pilotId;
  PilotPayout payout;
  List<PilotPayoutComponent> componentList;
}
