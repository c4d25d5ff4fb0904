/*
 * Runs each job of CompassIntegrationService end to end against the example hosts and MongoDB.
 * Payouts written to PayoutLedger become CompassRequest rows through generateCompassData. They are
 * sent by pushExistingCompassData, re-checked by updateStatusForFailedFromCompass, and replaced by
 * delete records through generateCompassDataOnDelete. The Spring context and hosts start once and
 * are shared, while every test begins with an empty repository and ledger. Rows are found by the
 * row code MonthlyPayoutProcessor derives from a payout id, keeping only active rows, because
 * replaced rows stay stored but inactive.
 */
package com.dortavik.prime.compassintegration.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortavik.prime.compassintegration.core.enums.CompassAcknowledgementStatus;
import com.dortavik.prime.compassintegration.core.enums.CompassEntityType;
import com.dortavik.prime.compassintegration.core.model.mongo.CompassRequest;
import com.dortavik.prime.compassintegration.core.repository.mongo.CompassRequestRepository;
import com.dortavik.prime.compassintegration.core.service.CompassIntegrationService;
import com.dortavik.prime.compassintegration.example.ExampleConfig;
import com.dortavik.prime.compassintegration.example.ExampleHosts;
import com.dortavik.prime.compassintegration.example.MonthlyPayoutProcessor;
import com.dortavik.prime.compassintegration.example.PayoutLedger;

import java.time.YearMonth;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * One test per job of CompassIntegrationService, run as the example runs it: the caller's payout
 * processor, MongoDB, the SSO and the Compass stand-ins (periods open up to 2024-06, gateway
 * timeout above 10 records per call).
 */
public class CompassJobsTest {

    private static final CompassEntityType TYPE = CompassEntityType.PILOT_MONTHLY_PAYOUT_EXPENSE;
    private static final List<CompassEntityType> TYPES = Collections.singletonList(TYPE);
    /**
     * Payouts stamped at or just after T0 fall in the first generate window [T0, T0 + 1 day).
     */
    private static final DateTime T0 = new DateTime(2024, 6, 30, 0, 0);

    private static ExampleHosts hosts;
    private static AnnotationConfigApplicationContext context;
    private static CompassIntegrationService service;
    private static CompassRequestRepository repository;
    private static PayoutLedger ledger;

    @BeforeClass
    public static void startHostsAndLibrary() throws Exception {
        // The Compass host times out calls of more than 10 records, and periods after 2024-06 are
        // not open.
        hosts = ExampleHosts.start(10, YearMonth.of(2024, 6));
        context = new AnnotationConfigApplicationContext(ExampleConfig.class);
        service = context.getBean(CompassIntegrationService.class);
        repository = context.getBean(CompassRequestRepository.class);
        ledger = context.getBean(PayoutLedger.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
        hosts.close();
    }

    @Before
    public void emptyStore() {
        // Clearing both stores keeps counts such as repository.count() limited to the current
        // test's rows.
        repository.deleteAll();
        ledger.clear();
    }

    private static void payout(final long id, final String period, final long amount, final String costCentre,
                               final DateTime at) {
        ledger.write(new PayoutLedger.Payout(id, "PLT-" + id, period, amount, costCentre, at));
    }

    /**
     * toMap throws on a duplicate key, so this also asserts at most one active row per row code.
     */
    private static Map<String, CompassRequest> active() {
        return repository.findAll().stream().filter(CompassRequest::getIsActive)
            .collect(Collectors.toMap(CompassRequest::getEntityRowCode, r -> r));
    }

    private static String row(final long id) {
        return MonthlyPayoutProcessor.rowCode(id);
    }

    @Test
    public void generateStoresNewRowsAndRetiresTheRowsTheyReplace() {
        payout(1, "2024-06", 100, "CC", T0.plusHours(1));
        payout(2, "2024-06", 200, "CC", T0.plusHours(2));
        // The returned count is the number of rows generated, one per payout in the window.
        assertEquals(Long.valueOf(2), service.generateCompassData(T0, T0.plusDays(1), TYPE));
        final CompassRequest first = active().get(row(1));
        assertEquals(CompassAcknowledgementStatus.CREATED, first.getStatus());
        // A new row starts CREATED with 5 retries.
        assertEquals(Integer.valueOf(5), first.getRetriesLeft());

        // Only payout 1 is stamped in the second window; payout 2, at T0 + 2h, is not. So one row
        // is generated, which makes 3 stored rows and 2 active, with row 1's active copy carrying
        // amount 150.
        payout(1, "2024-06", 150, "CC", T0.plusDays(1).plusHours(1));
        assertEquals(Long.valueOf(1), service.generateCompassData(T0.plusDays(1), T0.plusDays(2), TYPE));
        assertEquals(3, repository.count());
        assertEquals(2, active().size());
        assertEquals(150L, ((Map<?, ?>) active().get(row(1)).getFieldValues()).get("amount"));
    }

    @Test
    public void pushSetsEachRowsStatusFromCompassAnswerAndSpendsOneRetry() {
        payout(101, "2024-06", 100, "CC", T0);
        // Amount 0 is answered as INVALID. Period 2024-07 is past the open periods and gets FAILED
        // with code 404. Each push spends one retry, so 5 becomes 4.
        payout(102, "2024-06", 0, "CC", T0);
        payout(103, "2024-07", 100, "CC", T0);
        service.generateCompassData(T0, T0.plusDays(1), TYPE);
        assertEquals(Long.valueOf(3), service.pushExistingCompassData(TYPES));
        final Map<String, CompassRequest> rows = active();
        assertEquals(CompassAcknowledgementStatus.SUCCESS, rows.get(row(101)).getStatus());
        assertTrue(rows.get(row(101)).getConsumedAtReceiver());
        assertEquals(CompassAcknowledgementStatus.INVALID, rows.get(row(102)).getStatus());
        assertEquals(CompassAcknowledgementStatus.FAILED, rows.get(row(103)).getStatus());
        assertEquals(Integer.valueOf(404), rows.get(row(103)).getAppErrorCode());
        assertEquals(Integer.valueOf(4), rows.get(row(103)).getRetriesLeft());

        // only the FAILED row goes again
        assertEquals(Long.valueOf(1), service.pushExistingCompassData(TYPES));
        assertEquals(Integer.valueOf(3), active().get(row(103)).getRetriesLeft());
    }

    @Test
    public void pushByIdsSendsTheGivenRowsWhateverTheirStatus() {
        payout(201, "2024-06", 100, "CC", T0);
        service.generateCompassData(T0, T0.plusDays(1), TYPE);
        // After this push row 201 is SUCCESS with 4 retries left.
        service.pushExistingCompassData(TYPES);
        assertEquals(Long.valueOf(1), service.pushExistingCompassData(TYPE, Collections.singletonList(row(201))));
        assertEquals(CompassAcknowledgementStatus.SUCCESS, active().get(row(201)).getStatus());
        // The by-ids push resends the SUCCESS row and spends another retry, so 4 becomes 3.
        assertEquals(Integer.valueOf(3), active().get(row(201)).getRetriesLeft());
    }

    @Test
    public void recheckMarksTimedOutRowsSuccessWhenCompassBookedThem() {
        for (long id = 301; id <= 311; id++) {
            // Eleven rows exceed the 10-record limit, so the whole call times out and every row
            // gets 504. Row 311 alone has an empty cost centre.
            payout(id, "2024-06", 100, id == 311 ? "" : "CC", T0);
        }
        service.generateCompassData(T0, T0.plusDays(1), TYPE);
        service.pushExistingCompassData(TYPES);
        assertTrue(active().values().stream().allMatch(r -> r.getAppErrorCode() == 504));

        // The re-check turns the ten rows that have a cost centre into SUCCESS with code 200. Row
        // 311 stays FAILED with 504.
        assertEquals(Long.valueOf(10), service.updateStatusForFailedFromCompass(TYPES));
        final Map<String, CompassRequest> rows = active();
        assertEquals(CompassAcknowledgementStatus.SUCCESS, rows.get(row(301)).getStatus());
        assertEquals(Integer.valueOf(200), rows.get(row(301)).getAppErrorCode());
        assertEquals(CompassAcknowledgementStatus.FAILED, rows.get(row(311)).getStatus());
        assertEquals(Integer.valueOf(504), rows.get(row(311)).getAppErrorCode());
    }

    @Test
    public void generateOnDeleteReplacesRowsWithDeleteRecords() {
        payout(401, "2024-06", 100, "CC", T0);
        payout(402, "2024-06", 100, "CC", T0);
        service.generateCompassData(T0, T0.plusDays(1), TYPE);
        service.pushExistingCompassData(TYPES);

        // Row 401 gets a new active CREATED row flagged deleted, and its old row goes inactive,
        // giving 3 stored rows. Row 402 is untouched.
        service.generateCompassDataOnDelete(TYPE, Collections.singletonList(row(401)));
        final CompassRequest delete = active().get(row(401));
        assertEquals(CompassAcknowledgementStatus.CREATED, delete.getStatus());
        assertEquals(Boolean.TRUE, ((Map<?, ?>) delete.getFieldValues()).get("deleted"));
        assertEquals(3, repository.count());

        // The push sends the delete record. Row 402, already SUCCESS, is not rebuilt and carries
        // no deleted flag.
        service.pushExistingCompassData(TYPES);
        assertEquals(CompassAcknowledgementStatus.SUCCESS, active().get(row(401)).getStatus());
        assertFalse(((Map<?, ?>) active().get(row(402)).getFieldValues()).containsKey("deleted"));
    }
}
