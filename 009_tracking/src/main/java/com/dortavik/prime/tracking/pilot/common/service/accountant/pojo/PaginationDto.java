/*
 * Holds one page of query results with its page number, page count and page size, filled through
 * the builder, setters or either constructor.
 */
package com.dortavik.prime.tracking.pilot.common.service.accountant.pojo;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"objects", "currentPage", "totalPages", "pageSize"})))
@Builder
public class PaginationDto {
  // @Builder.Default keeps this empty ArrayList when the builder never sets objects; without it
  // the builder would leave the field null. The raw Collection accepts elements of any type.
  @Builder.Default
  private Collection objects = new ArrayList<>();
  private int currentPage;
  private int totalPages;
  private int pageSize;
}
