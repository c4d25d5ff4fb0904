/*
 * Response carrying e-way bill numbers on top of the fields inherited from UpdateEWBResponseDto;
 * the Lombok all-args constructor takes only eWayBillNumberList, so inherited values must be set
 * through setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vyom;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class EWBVehicleUpdateResponseDto extends UpdateEWBResponseDto {

  private static final long serialVersionUID = 8507467989337775435L;

  private List<String> eWayBillNumberList;
}
