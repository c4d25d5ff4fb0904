package com.dortavik.prime.tracking.pilot.common.pojo.payout;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * PDF view data for one pilot's monthly transfer totals; the builder sets only the fields declared
 * here, not any inherited from PdfView.
 */
@Getter
@Setter
@Builder
public class BankStatementView extends PdfView {

  private String pilotName;
  private String pilotCode;
  private String currentLocation;
  private String downloadMonth;
  private Double totalTransferAmount;
  private Integer totalTransactions;
  private String tableData;
}
