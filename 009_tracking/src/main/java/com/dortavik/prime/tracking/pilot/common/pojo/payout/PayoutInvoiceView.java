/*
 * Holds the fields of one payout invoice to be rendered as a PDF, plus the file name, uid and HTML
 * resource path kept in PdfView. The builder on the constructor sets both groups in one chain.
 * Lombok's toString leaves out the inherited fields.
 */
package com.dortavik.prime.tracking.pilot.common.pojo.payout;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class PayoutInvoiceView extends PdfView {

  private Long invoiceNumber;
  private String invoiceGenerationDate;
  private String pilotCode;
  private String pilotName;
  private String address;
  private String panNumber;
  private Long payoutId;
  private String amountInWords;
  private Integer amount;

  @Builder
  public PayoutInvoiceView(final Long invoiceNumber, final String invoiceGenerationDate,
      final String pilotCode, final String pilotName, final String address,
      final String panNumber, final Long payoutId, final String amountInWords,
      final Integer amount, final Long uid, final String htmlResourcePath,
      final String newFileName) {

    // The arguments follow PdfView's field order, so the builder's newFileName value becomes the
    // base fileName.
    super(newFileName, uid, htmlResourcePath);

    this.invoiceNumber = invoiceNumber;
    this.invoiceGenerationDate = invoiceGenerationDate;
    this.pilotCode = pilotCode;
    this.pilotName = pilotName;
    this.address = address;
    this.panNumber = panNumber;
    this.payoutId = payoutId;
    this.amountInWords = amountInWords;
    this.amount = amount;
  }
}
