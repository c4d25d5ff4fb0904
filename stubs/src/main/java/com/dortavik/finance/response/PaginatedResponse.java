// Stand-in for the maker's finance library: one page of a list answer with the total count (only the members this project calls).
package com.dortavik.finance.response;

import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PaginatedResponse<T> {

  private List<T> response;
  private long totalCount;
  private int pageNumber;
  private int pageSize;

  public PaginatedResponse(List<T> response, long totalCount, int pageNumber, int pageSize) {
    this.response = response;
    this.totalCount = totalCount;
    this.pageNumber = pageNumber;
    this.pageSize = pageSize;
  }
}
