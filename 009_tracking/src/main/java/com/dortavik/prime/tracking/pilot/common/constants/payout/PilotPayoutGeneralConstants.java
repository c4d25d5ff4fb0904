package com.dortavik.prime.tracking.pilot.common.constants.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PilotPayoutGeneralConstants {

  /** A payout in one of these statuses can no longer be put on HOLD: the money is on its way. */
  public static final List<PilotPayoutStatus> NO_HOLD_STATUSES = Collections.unmodifiableList(
      Arrays.asList(PilotPayoutStatus.FINANCE_APPROVED, PilotPayoutStatus.PROCESSED));

  /** Columns of the payout bulk upload sheet that may be left blank. */
  public static final List<String> BULK_UPLOAD_SHEET_OPTIONAL_HEADERS = Collections
      .unmodifiableList(Arrays.asList("pilotDutyId", "comments", "approvedBy"));

  private PilotPayoutGeneralConstants() {
  }
}
