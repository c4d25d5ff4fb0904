/*
 * Holds one page of dispatch-dashboard rows with paging counters; a separate call derives
 * totalPages from a result total and the current pageSize.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
public class PodToDispatchDashboardDataDTO {

  List<PodToDispatchDetailsDTO> podToDispatchDetailsDTOs;
  Integer totalNumberOfResults;
  Integer currentPage;
  Integer pageSize;
  Integer totalPages;
  Integer podsInViewModeCount;

  /**
   * Only this constructor applies the defaults of page 0, size 20 and 0 pages; the all-args
   * constructor sets every field exactly as passed.
   */
  public PodToDispatchDashboardDataDTO() {
    this.currentPage = 0;
    this.pageSize = 20;
    this.totalPages = 0;
  }

  /**
   * Sets totalPages to ceil(total / pageSize), so 41 results at size 20 gives ceil(2.05) = 3. A
   * non-positive total, or a null or non-positive pageSize, leaves totalPages unchanged. It never
   * stores totalNumberOfResults and always returns null.
   */
  public Long setTotalPagesByTotalNumberOfResults(int totalNumberOfResults) {
    if (totalNumberOfResults > 0 && Objects.nonNull(pageSize) && pageSize > 0) {
      this.totalPages = new Double(Math.ceil((new Double(totalNumberOfResults)) / this.pageSize)).intValue();
    }
    return null;
  }
}
