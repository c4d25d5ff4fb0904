/*
 * Runs jobs and pilot app screens of the context LocalContextBase builds against database rows and
 * host records that each test writes itself, then asserts on the service's answer or on rows it
 * wrote. Each test takes the current millis as a stamp and derives hub, trip, tracking, vehicle,
 * contact and PAN values from it, so rows from other runs do not clash. The helpers build on each
 * other: pilot writes a Hub and User, erpPilot adds a driver ERP profile, completedTrip adds a
 * vehicle route, completed duty, activity and plan, and route, cash and claim set cashbook data
 * and submit claims.
 */
package com.dortavik.prime.tracking.pilot.common.app;

import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.duty;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.plan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.events.LoadingUnloadingEvent;
import com.dortavik.prime.tracking.common.dto.events.PrimeEventType;
import com.dortavik.prime.tracking.common.dto.pilot.TrackingDto;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.context.CommonUserContext;
import com.dortavik.prime.tracking.pilot.common.dto.ActivityCreationDto;
import com.dortavik.prime.tracking.pilot.common.dto.FoPilotTrackingDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.AppWalletStatementResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.DutyExpenseSummaryDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.ExpensePreviewDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.FixedExpenseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.SubmitOrEditExpenseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.TripExpenseBreakageDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.ExpenseDetailRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.ExpenseFormDetail;
import com.dortavik.prime.tracking.pilot.common.dto.app.pilotReferral.PilotReferralDTO;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PayoutErrorDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PdfConvertedCombinedDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PilotDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.response.PilotAppPullResponseDTO;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.app.pilotReferral.DrivingExperienceTimeRange;
import com.dortavik.prime.tracking.pilot.common.enums.app.pilotReferral.LeadReferralFamiliarityPeriod;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.service.ActivityCreationService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAppPullService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotReferralService;
import com.dortavik.prime.tracking.pilot.common.service.cashless.ExpenseAccountablePilotService;
import com.dortavik.prime.tracking.pilot.common.service.cashless.ExpenseManagementService;
import com.dortavik.prime.tracking.pilot.common.service.events.EventProcessingService;
import com.dortavik.prime.tracking.pilot.common.service.payout.primarypilot.ExcelToPdfCovnersionService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.SecurityTransactionReportDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppInputDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.SecurityTransactionFilter;
import com.dortavik.prime.tracking.pilot.common.service.primePro.FoPilotTrackingService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PilotSecurityTransactionService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.web.client.RestTemplate;
import standins.tracking.TrackingHosts;

/**
 * The jobs and pilot app screens that call the cashbook, driver ERP, planning and notification
 * (WhatsApp) paths the stand-ins did not serve, on the context AppConfig builds, each on rows and
 * host records of its own.
 */
public class CashbookDriverErpPathsLocalTest extends LocalContextBase {

  /**
   * One hour in milliseconds, used for every eta, duty window and query range below.
   */
  private static final long HOUR = 3_600_000L;

  /** A pilot (not a primary one) homed at a pitstop of its own: the hub's id is the stamp. */
  private static long pilot(long stamp) {
    // The hub's id is the stamp itself, and its code "HUB-" + stamp is what the User row's
    // current_location names, which ties the pilot to this hub.
    jdbc().update("insert into Hub (id, hub_code, city, latitude, longitude, is_active, hub_available) values (?, ?, ?,"
        + " 28.6, 77.2, 1, 1)", stamp, "HUB-" + stamp, "City " + stamp);
    // The contact number is 8000000000 plus the stamp mod 10^9; for a stamp of 1700000123456 that
    // is 8000123456. The relay test reads it back from this row to build its expected message.
    return insert("User", row("first_name", "Pilot", "last_name", String.valueOf(stamp), "emp_code", "E" + stamp,
        "current_location", "HUB-" + stamp, "role", UserRole.PILOT.getValue(), "is_active", true,
        "is_primary_pilot", false, "contact_no", String.valueOf(8000000000L + stamp % 1000000000L)));
  }

  /** A pilot with its profile at the driver ERP: joined 400 days ago, with its bank, PAN and vendor. */
  private static long erpPilot(long stamp) {
    // The profile is keyed by the User id that pilot answers, so it must be written after that row
    // exists.
    long pilotId = pilot(stamp);
    // doj is the stamp less 400 days (34,560,000,000 ms), and the PAN is "PAN" plus the stamp's
    // last five digits (PAN23456 for a stamp ending 23456). Tests later assert these same
    // expressions, so a change here must be made there too.
    put(TrackingHosts.DRIVER_ERP_PORT, "/driver/internal/pilots/" + pilotId, row("empCode", "E" + stamp,
        "name", "Ramesh " + stamp, "doj", stamp - 400 * 24 * HOUR, "bankAccountNumber", "ACC" + stamp,
        "ifscCode", "HDFC0001234", "panCardNumber", "PAN" + stamp % 100000, "vendorCode", "RSPL",
        "isPrimaryPilot", true));
    // The caller gets the User id, not the stamp; the hub id stays the stamp.
    return pilotId;
  }

  /** A trip's tracking, reached stop hours from now and left an hour later. */
  private static Map<String, Object> tracking(long id, long journeyId, String nodeType, long nodeId, int stop) {
    // Stop 0 is reached now and stop 2 two hours from now, each left one hour after it is reached.
    long eta = System.currentTimeMillis() + stop * HOUR;
    // Every tracking made here is of journey type TRIP, and the stop number doubles as the stop
    // sequence.
    return VehicleEtaGpsHostsLocalTest.tracking(id, journeyId, "TRIP", nodeType, nodeId, stop, eta, eta + HOUR);
  }

  /**
   * A completed duty of the pilot with one trip (id = stamp) driven from its hub to a client
   * warehouse (stamp + 1) and on to the hub again, on a vehicle whose route the vehicle service
   * holds (trackings stamp, stamp + 1, stamp + 2); answers the duty's id.
   */
  private static long completedTrip(long pilotId, long stamp) {
    // The duty, activity and trip all sit in the past relative to this instant, so the trip reads
    // as finished.
    long now = System.currentTimeMillis();
    String vehicle = "CB" + stamp;
    // Three trackings share journey id stamp: the pilot's hub (node stamp), a client warehouse
    // (node stamp + 1) and the hub again. Tracking ids are stamp, stamp + 1 and stamp + 2.
    VehicleEtaGpsHostsLocalTest.route(vehicle, Arrays.asList(tracking(stamp, stamp, "PITSTOP", stamp, 0),
        tracking(stamp + 1, stamp, "CLIENT_WAREHOUSE", stamp + 1, 1), tracking(stamp + 2, stamp, "PITSTOP", stamp, 2)));
    // The duty runs from ten hours ago to two hours ago and is reported at the pilot's own hub, so
    // the activity below falls inside it.
    long dutyId = insert("pilot_duty", audited("pilot_id", pilotId, "duty_state", "COMPLETED", "expected_report_time",
        now - 10 * HOUR, "actual_report_time", now - 10 * HOUR, "actual_completion_time", now - 2 * HOUR,
        "reporting_node_id", stamp, "reporting_node_type", "PITSTOP", "is_confirmed", true, "has_reported", true,
        "penalty_applied", false, "pilot_called_early_for_placement", false, "created_by", 1L));
    // pilot_trip_id is the stamp, which is the trip id the tests later pass to the breakup, the
    // claim and the expense form. The activity ran from nine to three hours ago, from and back to
    // the same pitstop.
    long activityId = insert("pilot_activity", audited("pilot_id", pilotId, "pilot_duty_id", dutyId, "pilot_trip_id",
        stamp, "vehicle_number", vehicle, "activity_status", "COMPLETED", "activity_type", "TRIP", "start_node_id",
        stamp, "start_node_type", "PITSTOP", "end_node_id", stamp, "end_node_type", "PITSTOP", "expected_start_time",
        now - 9 * HOUR, "actual_start_time", now - 9 * HOUR, "expected_completion_time", now - 3 * HOUR,
        "actual_completion_time", now - 3 * HOUR, "driving_pilot", true, "record_version_number", 0,
        "is_placement_dry_run", false, "is_verified", false, "is_ETD_calculated_from_current_time", false,
        "input_source", "AUTO", "created_by", 1L));
    plan(activityId, stamp, "PITSTOP", stamp, 0, 2, "REACHED");
    return dutyId;
  }

  /** The cashbook's route between two nodes, with one approved expense. */
  private static void route(String fromType, long from, String toType, long to, String type, double amount) {
    // Each call writes one leg at the cashbook: source and destination nodes, a via of "NH" plus
    // the source id mod 100 (NH56 for a source ending 56) and one expense with its approved
    // amount.
    put(TrackingHosts.CASHBOOK_PORT, "/route", row("source", row("nodeType", fromType, "nodeId", from),
        "destination", row("nodeType", toType, "nodeId", to), "via", "NH" + from % 100, "expenses",
        Collections.singletonList(row("expenseType", type, "expenseName", type + " " + to, "approvedAmount", amount))));
  }

  @Test
  public void loadingChargeNotificationGoesToThePilotAtAWarehouseWithACharge() {
    // The stamp is the hub id, tracking id, node id and loading-charge key all at once.
    long stamp = System.currentTimeMillis();
    long pilotId = pilot(stamp);
    String vehicle = "LC" + stamp;
    // A one-stop route whose only tracking is the warehouse, at node id stamp.
    VehicleEtaGpsHostsLocalTest.route(vehicle,
        Collections.singletonList(tracking(stamp, stamp, "CLIENT_WAREHOUSE", stamp, 0)));
    // The charge record is keyed by the warehouse node id, the same value the event carries below.
    put(TrackingHosts.CASHBOOK_PORT, "/loading-charges/" + stamp,
        row("nodeName", "Warehouse " + stamp, "charges", 750.0, "cwhType", "LOADING"));
    // The template's ${cwhName} and ${vehicleNumber} are the values the assertion expects filled
    // in.
    fcmTemplate(PilotAppNotificationType.LOADING, "Pay the loading charge at ${cwhName} for ${vehicleNumber}");
    // A node-in event at an ORIGIN warehouse, carrying the tracking, node, vehicle and pilot set
    // up above.
    LoadingUnloadingEvent in = new LoadingUnloadingEvent();
    in.setEventType(PrimeEventType.VEHICLE_EVENT_NODE_IN);
    in.setVehicleNodeTrackingId(stamp);
    in.setNodeId(stamp);
    in.setNodeType(NodeType.CLIENT_WAREHOUSE);
    in.setClientWarehouseType(ClientWarehouseType.ORIGIN);
    in.setVehicleNumber(vehicle);
    in.setCwhName("Warehouse " + stamp);
    in.setPilotId(pilotId);

    context.getBean(EventProcessingService.class).processTripEvent(in);

    // queryForObject throws unless exactly one notification_template row has this filled-in
    // content, so the assertion also checks that one and only one was written, with campaign
    // LOADING.
    assertEquals("LOADING", jdbc().queryForObject("select campaign_name from notification_template where content = ?",
        String.class, "Pay the loading charge at Warehouse " + stamp + " for " + vehicle));
  }

  @Test
  public void roundTripAmountIsTheCashbooksApprovedExpensesOfTheDutysRoute() {
    long stamp = System.currentTimeMillis();
    long dutyId = completedTrip(pilot(stamp), stamp);
    // The outbound leg, hub to warehouse, with a 450 toll.
    route("PITSTOP", stamp, "CLIENT_WAREHOUSE", stamp + 1, "TOLL", 450.0);
    // The return leg, warehouse to hub, with a 380 toll; the round trip is 450 + 380 = 830.
    route("CLIENT_WAREHOUSE", stamp + 1, "PITSTOP", stamp, "TOLL", 380.0);

    assertEquals(830.0, context.getBean(ExpenseManagementService.class).getRoundTripRequiredAmount(dutyId), 0.001);
  }

  @Test
  public void submittedExpenseShowsInTheDutysSummaryAndTripBreakup() throws Exception {
    long stamp = System.currentTimeMillis();
    long pilotId = pilot(stamp);
    long dutyId = completedTrip(pilotId, stamp);
    route("PITSTOP", stamp, "CLIENT_WAREHOUSE", stamp + 1, "TOLL", 450.0);
    // A 1500 cash advance recorded against the duty, which the summary reports as its advance
    // amount.
    cash(row("dutyId", dutyId, "pilotId", pilotId, "amount", 1500, "paymentMode", "CASH"));
    ExpenseManagementService expenses = context.getBean(ExpenseManagementService.class);

    // A 420 toll claim on trip stamp; with no approval step it appears under PENDING in the
    // summary.
    long expenseId = claim(pilotId, dutyId, stamp, "420", "Murthal toll");
    DutyExpenseSummaryDto summary = expenses.getRoundTripExpense(dutyId);
    // Trip id stamp matches the activity's pilot_trip_id from completedTrip.
    TripExpenseBreakageDto breakup = expenses.getTripLevelExpenseBreakageAux(stamp, dutyId, "en");

    assertEquals(1500.0, summary.getAdvanceAmount(), 0.001);
    assertEquals(Collections.singletonMap("PENDING", 420.0), summary.getClaimedAmountStatusMap());
    assertEquals(Long.valueOf(expenseId), breakup.getClaimedExpenseDtoList().get(0).getExpenseId());
    assertEquals("TOLL:Murthal toll", breakup.getClaimedExpenseDtoList().get(0).getExpenseDisplayName());
    // The first ROUTE reason is expected to be suggested, which rests on the cashbook leg written
    // above for the outbound route.
    assertTrue(breakup.getExpenseCategoryToReasonListMap().get("ROUTE").get(0).getIsSuggested());
  }

  /** Records a transaction at the cashbook. */
  private static void cash(Map<String, Object> transaction) {
    // The cashbook's reply is read as a String and dropped; only the write matters to the tests.
    new RestTemplate().postForObject("http://127.0.0.1:" + TrackingHosts.CASHBOOK_PORT + "/transaction/details", transaction,
        String.class);
  }

  /** The pilot's toll claim on the trip, submitted as the pilot app does; answers its id. */
  private static long claim(long pilotId, long dutyId, long tripId, String amount, String name) throws Exception {
    SubmitOrEditExpenseDto expense = new SubmitOrEditExpenseDto();
    expense.setDutyId(dutyId);
    expense.setTripId(tripId);
    // Expense type 1 is what the tests treat as TOLL: the breakup shows it as "TOLL:..." and the
    // expense form asks for TOLL with id 1.
    expense.setExpenseTypeId(1L);
    expense.setAmount(amount);
    // Metadata values are cast to String; the phone is "98" plus tripId mod 10^8, so a trip id of
    // 1700000123456 gives 98123456. Collectors.toMap throws on a null value or a repeated key, so
    // both entries must be present and distinct.
    expense.setMetadata(row("expenseName", name, "phoneNumber", "98" + tripId % 100000000L).entrySet().stream()
        .collect(Collectors.toMap(Map.Entry::getKey, e -> (String) e.getValue())));
    // The pilot is set as the current user before the submit and is not reset here afterwards.
    CommonUserContext.current().setUserId(pilotId);
    return context.getBean(ExpenseManagementService.class).submitOrUpdateExpenseDtoAux(expense).getExpenseId();
  }

  @Test
  public void accountablePilotSetAgainOnATrackingStaysItsOneActiveRow() {
    long stamp = System.currentTimeMillis();
    long pilotId = pilot(stamp);
    ExpenseAccountablePilotService accountability = context.getBean(ExpenseAccountablePilotService.class);

    // First allocation of the pilot on vnt stamp.
    accountability.allocatePilotOnVnt(stamp, pilotId);
    // The same pilot on the same vnt again; the check below needs this to leave one active row,
    // not two.
    accountability.allocatePilotOnVnt(stamp, pilotId);

    // Only rows with is_active = 1 are counted, so inactive rows for the vnt do not affect the
    // result.
    assertEquals(1L, (long) jdbc().queryForObject(
        "select count(*) from expense_accountable_pilot where vnt_id = ? and is_active = 1", Long.class, stamp));
  }

  @Test
  public void expenseFormAndPreviewShowTheClaimAsSubmitted() throws Exception {
    long stamp = System.currentTimeMillis();
    long pilotId = pilot(stamp);
    long dutyId = completedTrip(pilotId, stamp);
    long expenseId = claim(pilotId, dutyId, stamp, "380", "Kherki Daula toll");
    ExpenseManagementService expenses = context.getBean(ExpenseManagementService.class);

    // The form request names the same duty, trip, type name and type id that the claim was filed
    // under.
    List<ExpenseFormDetail> form = expenses.getExpenseReasonDetail(ExpenseDetailRequestDto.builder().dutyId(dutyId)
        .tripId(stamp).expenseType("TOLL").expenseTypeId(1L).build(), "en");
    ExpensePreviewDto preview = expenses.getExpensePreview(expenseId, "en");

    assertEquals(Long.valueOf(expenseId), form.get(0).getExpenseId());
    assertEquals("Kherki Daula toll", form.get(0).getDisplayName());
    // The phone in the preview is the one claim put in the metadata, derived from the trip id.
    assertEquals("98" + stamp % 100000000L, preview.getPhoneNumber());
    assertEquals("Kherki Daula toll", preview.getMetadata().get("expenseName"));
  }

  @Test
  public void walletStatementShowsTheCashGivenAndTheClaimPendingApproval() throws Exception {
    long stamp = System.currentTimeMillis();
    long pilotId = pilot(stamp);
    long dutyId = completedTrip(pilotId, stamp);
    // The 2000 advance is dated an hour before the stamp so it falls inside the statement window
    // below.
    cash(row("dutyId", dutyId, "pilotId", pilotId, "amount", 2000, "paymentMode", "CASH", "createdAt", stamp - HOUR));
    claim(pilotId, dutyId, stamp, "650", "Panipat toll");

    // The window runs from two hours before the stamp to an hour from now, covering both the
    // advance and the claim.
    AppWalletStatementResponseDto statement = context.getBean(ExpenseManagementService.class).getWalletStatement(
        PilotAppInputDto.builder().pilotId(pilotId).startTimestamp(stamp - 2 * HOUR)
            .endTimestamp(System.currentTimeMillis() + HOUR).build(), "en");

    // Credit is the cash given, 2000.
    assertEquals("2000.0", statement.getCreditAmount().getValue());
    assertEquals("650.0", statement.getWalletSettlement().getValue());
    // Payable is 2000 given less 650 claimed, 1350.
    assertEquals("1350.0", statement.getPayableAmount().getValue());
    // Transactions come grouped in lists; summing their sizes expects two in all, the advance and
    // the claim.
    assertEquals(2, statement.getTransactions().values().stream().mapToInt(List::size).sum());
  }

  @Test
  public void fixedExpenseOfThePilotsRunningActivityComesFromTheCashbook() {
    long stamp = System.currentTimeMillis();
    long pilotId = pilot(stamp);
    // A running trip activity started an hour ago, with no duty, which is the activity the fixed
    // expense attaches to.
    long activityId = insert("pilot_activity", audited("pilot_id", pilotId, "activity_status", "IN_PROGRESS",
        "activity_type", "TRIP", "vehicle_number", "FX" + stamp, "expected_start_time", stamp - HOUR,
        "actual_start_time", stamp - HOUR, "driving_pilot", true, "record_version_number", 0,
        "is_placement_dry_run", false, "is_verified", false, "is_ETD_calculated_from_current_time", false,
        "input_source", "AUTO", "created_by", 1L));
    // The FIXED_EXPENSE record points at that activity's id, which is how it is tied to the
    // pilot's current work.
    cash(row("activityId", activityId, "pilotId", pilotId, "categoryName", "FIXED_EXPENSE", "amount", 600));

    FixedExpenseDto fixed = context.getBean(ExpenseManagementService.class).getFixedExpenseForDisplay(pilotId);

    assertTrue(fixed.getIsFixedExpense());
    assertEquals(600.0, fixed.getFixedExpenseAmount(), 0.001);
  }

  @Test
  public void securityReportCarriesThePilotsBankAndPanFromTheDriverErp() {
    long stamp = System.currentTimeMillis();
    long pilotId = erpPilot(stamp);
    // A 250 transfer for the pilot, which puts one row in the report.
    context.getBean(PilotSecurityTransactionService.class).transferAmount(pilotId, stamp, 250.0);
    SecurityTransactionFilter filter = new SecurityTransactionFilter();
    filter.setPilotId(pilotId);
    // The report window opens an hour before the stamp and closes an hour from now, so the
    // transfer is inside it.
    filter.setStartDate(new DateTime(stamp - HOUR));
    filter.setEndDate(DateTime.now().plusHours(1));

    Collection<?> rows = context.getBean(PilotSecurityTransactionService.class).getPayoutReport(filter)
        .getPilotPayoutReportList();

    // Only the first row is read; the test's own transfer is the one expected there.
    SecurityTransactionReportDto row = (SecurityTransactionReportDto) rows.iterator().next();
    // (the account number as text in a spreadsheet)
    assertEquals("'ACC" + stamp, row.getBankAccountNumber());
    // The IFSC code is the fixed value the ERP profile carries.
    assertEquals("HDFC0001234", row.getIfscCode());
    // The PAN must match erpPilot's derivation of it from the stamp.
    assertEquals("PAN" + stamp % 100000, row.getPanNumber());
  }

  @Test
  public void fleetOwnersTrackingDetailsHaveThePilotsDateOfJoiningFromTheDriverErp() {
    long stamp = System.currentTimeMillis();
    long pilotId = erpPilot(stamp);
    // Puts the pilot on a vehicle from an hour ago, so the tracking details have a current
    // assignment.
    onVehicle(pilotId, "FO" + stamp, stamp - HOUR);

    FoPilotTrackingDTO details = context.getBean(FoPilotTrackingService.class).getTrackingDetails(pilotId);

    // The date of joining comes back as the profile's doj millis, the stamp less 400 days.
    assertEquals(stamp - 400 * 24 * HOUR, details.getDateOfJoining().getMillis());
  }

  @Test
  public void bulkPayoutPdfDataTakesThePilotsNamePanAndVendorFromTheDriverErp() {
    long stamp = System.currentTimeMillis();
    long pilotId = erpPilot(stamp);
    onVehicle(pilotId, "PD" + stamp, stamp - HOUR);
    // The sheet row names the pilot only by its code, "E" + stamp, which is the emp code in both
    // the User row and the ERP profile.
    PilotDetailDto sheetRow = PilotDetailDto.builder().pilotCode("E" + stamp).netPayout(new BigDecimal("18500")).build();
    Map<String, PdfConvertedCombinedDto> pilots = new HashMap<>();
    Map<String, PayoutErrorDto> errors = new HashMap<>();
    ExcelToPdfCovnersionService pdfs = context.getBean(ExcelToPdfCovnersionService.class);

    // Only the sheet row list is non-empty; the map is filled keyed by pilot code.
    pdfs.setupPilotDataMap(Collections.singletonList(sheetRow), Collections.emptyList(), Collections.emptyList(),
        Collections.emptyList(), pilots);
    // Problems found go into the errors map, which the last assertion expects to stay empty.
    pdfs.validatePilotDataMaps(pilots, errors);

    PilotDetailDto filled = pilots.get("E" + stamp).getPilotDetailDto();
    assertEquals("Ramesh " + stamp, filled.getPilotName());
    assertEquals("PAN" + stamp % 100000, filled.getPan());
    // The vehicle number comes from the onVehicle assignment above, not from the sheet.
    assertEquals("PD" + stamp, filled.getVehicleNumber());
    // No errors means the name, PAN and vendor from the ERP profile were all found.
    assertEquals(Collections.emptyMap(), errors);
  }

  @Test
  public void referralIsAddedAtTheDriverErpOnce() {
    long stamp = System.currentTimeMillis();
    long pilotId = erpPilot(stamp);
    // A referral base rate for the pilot's hub (node stamp), active since a day before the stamp.
    insert("incentive_node_master", audited("node_id", stamp, "node_type", "PITSTOP", "type", "REFERRAL_FOR_LEAD",
        "sub_type", "BASE_RATE", "activation_timestamp", stamp - 24 * HOUR, "rate", 500f, "expression", "10"));
    PilotReferralDTO referral = new PilotReferralDTO();
    // The lead's phone is 9000000000 plus the stamp mod 10^9, distinct from the pilots' 8-prefixed
    // contacts.
    referral.setPhoneNumber(9000000000L + stamp % 1000000000L);
    referral.setReferredById(pilotId);
    referral.setHubId(stamp);
    referral.setDrivingExperience(DrivingExperienceTimeRange.RANGE2);
    referral.setKnownSince(LeadReferralFamiliarityPeriod.RANGE1);
    PilotReferralService referrals = context.getBean(PilotReferralService.class);

    // The first add of this lead must succeed.
    assertTrue(referrals.add(referral, "en"));
    // The second add of the same lead must throw a PrimeException mentioning that it is already
    // referred.
    try {
      referrals.add(referral, "en");
      // An AssertionError is not a PrimeException, so it passes the catch and fails the test if
      // the second add returns.
      throw new AssertionError("the lead was referred twice");
    } catch (PrimeException e) {
      assertTrue(e.getMessage().contains("already referred"));
    }
  }

  @Test
  public void pilotAppTripDetailsShowTheVehiclesRunningAndPendingTripsFromPlanning() {
    long stamp = System.currentTimeMillis();
    long pilotId = pilot(stamp);
    String vehicle = "TD" + stamp;
    onVehicle(pilotId, vehicle, stamp - HOUR);
    // An asset ERP record with no servicings for the vehicle.
    put(TrackingHosts.ASSET_ERP_PORT, "/api/v1/vehicles/" + vehicle, row("servicings", Collections.emptyList()));
    // The running trip, id stamp, placed five hours ago from Sonipat to Jaipur.
    put(TrackingHosts.PLANNING_PORT, "/linehaultrips/" + stamp, row("tripStatus", "RUNNING", "vehicleNumber", vehicle,
        "placementTimestamp", stamp - 5 * HOUR, "loadingWarehouseCity", "Sonipat", "unloadingWarehouseCity", "Jaipur"));
    // The pending trip, id stamp + 1, placed five hours from now, loading at Jaipur.
    put(TrackingHosts.PLANNING_PORT, "/linehaultrips/" + (stamp + 1), row("tripStatus", "PLACED", "vehicleNumber",
        vehicle, "placementTimestamp", stamp + 5 * HOUR, "loadingWarehouseCity", "Jaipur",
        "unloadingWarehouseCity", "Gurugram"));

    PilotAppPullResponseDTO details = context.getBean(PilotAppPullService.class).getPilotTripDetails(pilotId);

    // One running and one placed trip on the vehicle give RUNNING_AND_PLANNED.
    assertEquals("RUNNING_AND_PLANNED", details.getPilotLatestTripStatus().name());
    assertEquals(Long.valueOf(stamp), details.getRunningLineHaulTripId());
    assertEquals(Long.valueOf(stamp + 1), details.getPendingTripDetailsDto().getLineHaulTripId());
    assertEquals("Jaipur", details.getPendingTripDetailsDto().getLoadingClientWarehouseCity());
  }

  @Test
  public void relayPilotsAllocationSendsThePrimaryPilotAWhatsappMessage() {
    long stamp = System.currentTimeMillis();
    // The primary pilot's hub is node stamp, in "City " + stamp.
    long primary = pilot(stamp);
    // The relay pilot's hub is node stamp + 1, in "City " + (stamp + 1), the other end of the leg.
    long relay = pilot(stamp + 1);
    String vehicle = "RL" + stamp;
    // The primary's planned activity from hub stamp to hub stamp + 1, starting in an hour, under a
    // duty created inline.
    long activity = insert("pilot_activity", audited("pilot_id", primary, "pilot_duty_id",
        duty(primary, "IN_PROGRESS", stamp, stamp - 2 * HOUR), "vehicle_number", vehicle, "activity_status", "PLANNED",
        "activity_type", "TRIP", "start_node_id", stamp, "start_node_type", "PITSTOP", "end_node_id", stamp + 1, "end_node_type", "PITSTOP",
        "expected_start_time", stamp + HOUR, "driving_pilot", true, "record_version_number", 0,
        "is_placement_dry_run", false, "is_verified", false, "is_ETD_calculated_from_current_time", false,
        "input_source", "AUTO", "created_by", 1L));
    plan(activity, stamp, "PITSTOP", stamp, 0, 1);
    // The relay pilot is on duty at its own hub.
    duty(relay, "IN_PROGRESS", stamp + 1, stamp - 2 * HOUR);
    // The leg's two stops: tracking stamp at hub stamp, stop 0, in an hour; tracking stamp + 1 at
    // hub stamp + 1, stop 1, six hours out.
    List<TrackingDto> trackings = Arrays.asList(
        TrackingDto.builder().id(stamp).journeyType(JourneyType.TRIP).journeyId(stamp).vehicleNumber(vehicle)
            .nodeType(NodeType.PITSTOP).nodeId(stamp).stopSequence(0).eta(new DateTime(stamp + HOUR))
            .etd(new DateTime(stamp + HOUR)).build(),
        TrackingDto.builder().id(stamp + 1).journeyType(JourneyType.TRIP).journeyId(stamp).vehicleNumber(vehicle)
            .nodeType(NodeType.PITSTOP).nodeId(stamp + 1).stopSequence(1).eta(new DateTime(stamp + 6 * HOUR))
            .etd(new DateTime(stamp + 7 * HOUR)).build());
    // The property turns the relay notification on for the local profile only while this test
    // runs.
    long enabled = insert("prime_property", audited("spring_profile", "local", "variable_name",
        PrimePropertyName.ENABLE_RELAY_PILOT_ALLOCATION_NOTIFICATION.name(), "variable_value", "true"));
    // The finally removes the property even if activity creation throws, so it does not stay
    // enabled for other tests.
    try {
      context.getBean(ActivityCreationService.class).createActivitiesForPilotAndVehicle(ActivityCreationDto.builder()
          .pilotId(relay).pilotRole(PilotRole.DOUBLE_DRIVER).vehicleNumber(vehicle).vntId(stamp)
          .creationReason("relay").trackings(trackings).build());
    } finally {
      jdbc().update("delete from prime_property where id = ?", enabled);
    }

    String primaryContact = jdbc().queryForObject("select contact_no from User where id = ?", String.class, primary);
    String relayContact = jdbc().queryForObject("select contact_no from User where id = ?", String.class, relay);
    // The relay is named from its User row ("Pilot" and the stamp + 1 last name) with its contact
    // and the two hub cities; the singleton list asserts the primary got exactly this one message.
    assertEquals(Collections.singletonList("Pilot " + (stamp + 1) + " (" + relayContact + ") is your relay pilot from City "
        + stamp + " to City " + (stamp + 1) + "."), hosts.ivr.messages(primaryContact).stream()
        .map(m -> m.get("message")).collect(Collectors.toList()));
  }
}
