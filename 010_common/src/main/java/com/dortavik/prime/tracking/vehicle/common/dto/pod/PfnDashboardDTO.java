/*
 * Paged dashboard response holding a list of PfnDetailsDto with approved, dispatched and rejected
 * totals and page metadata.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PfnDashboardDTO {

  private List<PfnDetailsDto> pfnDetailsDtos;
  private Integer totalApprovedPfns;
  private Integer totalDispatchedPfns;
  private Integer totalRejectedPfns;
  private Integer currentPage;
  private Integer pageSize;
  private Integer totalPages;

  {
    totalApprovedPfns = 0;
    totalDispatchedPfns = 0;
    totalRejectedPfns = 0;
    currentPage = 0;
    pageSize = 20; //default
    totalPages = 0;
  }

  /**
   * Rounds up: 45 results at page size 20 give 2.25, so 3 pages; a non-positive count or null or
   * non-positive pageSize leaves totalPages unchanged.
   */
  public void setTotalPagesByTotalNumberOfResults(int totalNumberOfResults){
    if(totalNumberOfResults>0 && null!=pageSize && pageSize>0){
      totalPages = (new Double(Math.ceil(new Double(totalNumberOfResults)/pageSize))).intValue();
    }
  }
}
