/*
 * Carries one page of AuditLog entries with its paging metadata (current page, page size, totals
 * and first/last flags), which callers set through the builder or setters.
 */
package com.dortavik.prime.billing.dto.audit;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class AuditTrail {
  private List<AuditLog> auditData;
  private int currentPage;
  private int totalPages;
  private int pageSize;
  private boolean first;
  private boolean last;
  private int totalElements;
}
