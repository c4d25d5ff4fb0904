/*
 * Checks that listing trip bonuses for a period turns an extra incentive from the trip bonus
 * service into a row whose final trip bonus equals the incentive's component amount. The service
 * is built with no container, and its collaborators are put into private fields by reflection.
 * Only the trip bonus, trip and user lookups are stubbed; the duty and app location mocks answer
 * Mockito defaults. The incentive reaches its trip through trip id 11 and its pilot through pilot
 * id 7.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.bonus.impl;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.PilotBonusDTO;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotBonusDisplayType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppLocationService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.TripBonusService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveBaseDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.BonusTransactionFilter;

import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/** The bonus listing with extra incentives, which carry only a trip amount. */
public class BonusDisplayExtraIncentiveTest {

  @Test
  public void anExtraIncentiveOnATripIsListedWithItsAmountAsFinalTripBonus() {
    BonusDisplayServiceImpl service = new BonusDisplayServiceImpl();
    TripBonusService tripBonusService = mock(TripBonusService.class);
    PilotTripService pilotTripService = mock(PilotTripService.class);
    UserService userService = mock(UserService.class);
    // setField finds fields by name at run time, so renaming a field in BonusDisplayServiceImpl
    // breaks this test only when it runs, not when it compiles.
    ReflectionTestUtils.setField(service, "tripBonusService", tripBonusService);
    ReflectionTestUtils.setField(service, "pilotTripService", pilotTripService);
    ReflectionTestUtils.setField(service, "userService", userService);
    // These two mocks are left unstubbed, so their calls return null, empty collections or zero,
    // and the listing is expected to finish with those answers.
    ReflectionTestUtils.setField(service, "dutyService", mock(DutyService.class));
    ReflectionTestUtils.setField(service, "pilotAppLocationService",
        mock(PilotAppLocationService.class));

    // The trip starts two days and ends one day before end, and the filter runs from ten days
    // before end up to end, so the trip lies inside the filter window.
    DateTime end = new DateTime(2026, 12, 1, 0, 0);
    PilotPayoutTransaction transaction = new PilotPayoutTransaction();
    transaction.setId(3L);
    transaction.setPilotId(7L);
    PilotPayoutComponent component = new PilotPayoutComponent();
    // This single component amount of 250 is the value the row's final trip bonus is expected to
    // carry as the Integer 250.
    component.setAmount(250D);
    // The incentive base carries only pilot trip id 11, the id of the stubbed trip below; the two
    // nulls leave the other constructor inputs empty.
    PilotBonusDTO extraIncentive = new PilotBonusDTO(transaction,
        Collections.singletonList(component), null, null,
        IncentiveBaseDto.builder().pilotTripId(11L).build());
    // The incentive is wrapped in an ArrayList, so the service receives a modifiable list rather
    // than the immutable singletonList.
    when(tripBonusService.fetchExtraIncentive(any()))
        .thenReturn(new ArrayList<>(Collections.singletonList(extraIncentive)));
    PilotTrip trip = new PilotTrip();
    trip.setId(11L);
    trip.setActualStartTime(end.minusDays(2));
    trip.setActualCompletionTime(end.minusDays(1));
    // any() accepts whatever id collection the service passes, so this stub does not depend on how
    // trip ids are gathered.
    when(pilotTripService.getByIdIn(any())).thenReturn(Collections.singletonList(trip));
    User pilot = new User();
    pilot.setId(7L);
    // Pilot id 7 matches the transaction's pilot id, so the row can be joined to this user.
    when(userService.findByIdInIgnoreActiveFlag(any())).thenReturn(Collections.singletonList(pilot));
    BonusTransactionFilter filter = new BonusTransactionFilter();
    filter.setStartDate(end.minusDays(10));
    filter.setEndDate(end);
    filter.setBonusType(PilotBonusDisplayType.TRIP_BONUS);

    // Page 0 with two null arguments is requested, and the first object is cast to PilotBonusDTO;
    // an empty result would make next() throw NoSuchElementException.
    PilotBonusDTO row = (PilotBonusDTO) service.getBonusDetailsV2(filter, 0, null, null)
        .getObjects().iterator().next();

    // The double 250 must reach the row as Integer 250, and the two values are compared with
    // equals.
    assertEquals(Integer.valueOf(250), row.getFinalTripBonus());
  }
}
