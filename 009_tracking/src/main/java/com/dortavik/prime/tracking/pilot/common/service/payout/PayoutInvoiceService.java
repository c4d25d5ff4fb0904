/*
 * Declares the invoice operations for pilot payouts: paged listing by date range, beneficiary type
 * and search text, creating invoices from PilotPayout entities, generating invoice URLs, and
 * looking invoices up by payout id.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutInvoice;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayout;

import java.util.List;

import org.joda.time.DateTime;

public interface PayoutInvoiceService {

  PaginationDto getInvoices(DateTime startDate, DateTime endDate, String beneficiaryType,
      String searchBy, int pageNumber);

  /**
   * URL generation has two entry points, one taking payout ids and the next taking PilotPayout
   * objects that are already loaded.
   */
  void generateInvoiceUrlForPayoutIds(List<Long> payoutIds);

  void generateInvoiceUrlForPayouts(List<PilotPayout> payouts);

  List<PayoutInvoice> createInvoicesForPayouts(List<PilotPayout> payouts);

  List<PayoutInvoice> getByPayoutIds(List<Long> payoutIds);
}
