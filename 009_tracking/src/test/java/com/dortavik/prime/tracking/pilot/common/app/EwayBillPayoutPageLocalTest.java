package com.dortavik.prime.tracking.pilot.common.app;

import static org.junit.Assert.assertEquals;

import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppPayoutType;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppEWayBillService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppInputDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutAppService;

import org.joda.time.DateTime;
import org.junit.Test;

/**
 * On the context AppConfig builds, with rows of its own: a tracking's e-way bills closed with the
 * ticket one of them raised, and the pilot app's hourly payout of a month without hourly duties.
 */
public class EwayBillPayoutPageLocalTest extends LocalContextBase {

  private static final long BASE = System.currentTimeMillis() % 1_000_000_000L * 1000;

  @Test
  public void closingTheBillsOfATrackingClosesTheTicketOfTheBillToAnotherPlace() {
    long vnt = BASE + 1;
    PilotAppTripFuelLocalTest.scanBills(vnt, 440030);

    context.getBean(PilotAppEWayBillService.class).inActiveAllEwbVntId(vnt);

    assertEquals("TICKET_CLOSED", jdbc().queryForObject("select ticket_type from eway_bill where eway_bill_number = ?",
        String.class, String.valueOf(vnt + 4)));
  }

  @Test
  public void hourlyPayoutOfAMonthWithoutHourlyDutiesIsNil() {
    long pilotId = PilotAppTripFuelLocalTest.pilot(BASE + 10);
    DateTime month = DateTime.now().withDayOfMonth(1).withTimeAtStartOfDay();

    assertEquals("0", context.getBean(PayoutAppService.class).getPayoutForPilotAndTransactionType(
        PilotAppPayoutType.HOURLY, PilotAppInputDto.builder().pilotId(pilotId).startTimestamp(month.getMillis())
            .endTimestamp(month.plusMonths(1).getMillis() - 1).build(), "en").getTotalAmount().getValue());
  }
}
