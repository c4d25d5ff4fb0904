/*
 * Abstract base for PDF views; its generated all-args constructor takes fileName, uid and
 * htmlResourcePath in that order.
 */
package com.dortavik.prime.tracking.pilot.common.pojo.payout;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public abstract class PdfView {

  private String fileName;
  private Long uid;
  private String htmlResourcePath;
}
