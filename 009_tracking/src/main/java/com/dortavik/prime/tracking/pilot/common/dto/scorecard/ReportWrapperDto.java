/*
 * Pairs report rows, held as plain Objects so any report type fits, with the header list that
 * describes them. The builder or either constructor fills both.
 */
package com.dortavik.prime.tracking.pilot.common.dto.scorecard;

import com.dortavik.prime.tracking.pilot.common.dto.ReportHeaderDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ReportWrapperDto {
  private List<Object> reportData;
  private List<ReportHeaderDto> headerList;
}
