/*
 * Lombok data holder pairing a Throwable with an object and a column title, with builder,
 * accessors and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.util.excel;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Data
public class ExcelReadErrorWrapper {

  private Throwable th;

  private Object object;

  private String columnTitle;

}
