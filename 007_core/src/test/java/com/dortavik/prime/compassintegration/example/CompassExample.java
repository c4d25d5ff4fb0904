package com.dortavik.prime.compassintegration.example;

import com.dortavik.prime.compassintegration.core.enums.CompassEntityType;
import com.dortavik.prime.compassintegration.core.model.mongo.CompassRequest;
import com.dortavik.prime.compassintegration.core.repository.mongo.CompassRequestRepository;
import com.dortavik.prime.compassintegration.core.service.CompassIntegrationService;
import com.dortavik.prime.compassintegration.example.PayoutLedger.Payout;

import java.time.YearMonth;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs the library's jobs as a caller would, against MongoDB (mongo-java-server), the SSO and the
 * Compass stand-ins on 127.0.0.1. Compass books into periods up to 2024-06 and its gateway times
 * out on calls of more than 10 records. Each record's final state follows from its payout:
 * a bad amount, cost centre or period is INVALID, a payout of a period not yet open is FAILED,
 * every other is SUCCESS (directly, or through the status re-check after a timeout).
 */
public class CompassExample {

    private static final CompassEntityType TYPE = CompassEntityType.PILOT_MONTHLY_PAYOUT_EXPENSE;
    private static final DateTime DAY1 = new DateTime(2024, 6, 30, 0, 0);
    private static final DateTime DAY2 = DAY1.plusDays(1);
    private static final DateTime DAY3 = DAY1.plusDays(2);

    public static void main(final String[] args) throws Exception {
        try (ExampleHosts hosts = ExampleHosts.start(10, YearMonth.of(2024, 6));
             AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleConfig.class)) {
            final CompassIntegrationService service = context.getBean(CompassIntegrationService.class);
            final CompassRequestRepository repository = context.getBean(CompassRequestRepository.class);
            final PayoutLedger ledger = context.getBean(PayoutLedger.class);
            System.out.println(service.getGreeting());

            // Day 1: eight payouts; one has no amount, one no cost centre, one is for July (not open).
            final String[][] day1 = {
                {"PLT-001", "2024-06", "18500", "CC-NORTH"}, {"PLT-002", "2024-06", "17250", "CC-NORTH"},
                {"PLT-003", "2024-06", "0", "CC-SOUTH"}, {"PLT-004", "2024-06", "16000", ""},
                {"PLT-005", "2024-07", "15500", "CC-WEST"}, {"PLT-006", "2024-05", "19000", "CC-WEST"},
                {"PLT-007", "2024-06", "21000", "CC-EAST"}, {"PLT-008", "2024-06", "14500", "CC-EAST"}};
            for (int i = 0; i < day1.length; i++) {
                ledger.write(payout(i + 1, day1[i], DAY1.plusHours(i)));
            }
            step("generate day 1", service.generateCompassData(DAY1, DAY2, TYPE), repository);
            step("push (one batch of 8)", service.pushExistingCompassData(Arrays.asList(TYPE)), repository);

            // Day 2: payouts 3 and 4 are corrected, ten new ones come (payout 12 with a bad period).
            ledger.write(payout(3, new String[] {"PLT-003", "2024-06", "15800", "CC-SOUTH"}, DAY2));
            ledger.write(payout(4, new String[] {"PLT-004", "2024-06", "16000", "CC-SOUTH"}, DAY2));
            for (int id = 9; id <= 18; id++) {
                ledger.write(payout(id, new String[] {String.format("PLT-%03d", id),
                    id == 12 ? "06/2024" : "2024-06", String.valueOf(13000 + 500 * id), "CC-NORTH"},
                    DAY2.plusHours(id)));
            }
            step("generate day 2", service.generateCompassData(DAY2, DAY3, TYPE), repository);
            step("push (13 rows: gateway timeout)", service.pushExistingCompassData(Arrays.asList(TYPE)), repository);
            step("re-check timed-out rows", service.updateStatusForFailedFromCompass(Arrays.asList(TYPE)), repository);

            // Payouts 2 and 12 are cancelled: delete records replace their rows, then a push.
            service.generateCompassDataOnDelete(TYPE,
                Arrays.asList(MonthlyPayoutProcessor.rowCode(2), MonthlyPayoutProcessor.rowCode(12)));
            step("generate on delete (2, 12)", 2L, repository);
            step("push", service.pushExistingCompassData(Arrays.asList(TYPE)), repository);

            System.out.println();
            System.out.println("Active records (input -> state):");
            repository.findAll().stream().filter(CompassRequest::getIsActive)
                .sorted(Comparator.comparing(CompassRequest::getEntityRowCode))
                .forEach(r -> System.out.printf("  %-12s %-62s -> %-7s code=%-4s retriesLeft=%d %s%n",
                    r.getEntityRowCode(), r.getFieldValues(), r.getStatus(), r.getAppErrorCode(),
                    r.getRetriesLeft(), r.getErrorMessage() == null ? "" : r.getErrorMessage()));
            System.out.println("Compass push calls (records per call): " + hosts.compass.getPushCallSizes());
        }
    }

    private static Payout payout(final long id, final String[] v, final DateTime at) {
        return new Payout(id, v[0], v[1], Long.parseLong(v[2]), v[3], at);
    }

    private static void step(final String name, final Long count, final CompassRequestRepository repository) {
        final List<CompassRequest> all = repository.findAll();
        final Map<String, Long> states = all.stream().filter(CompassRequest::getIsActive)
            .collect(Collectors.groupingBy(r -> String.valueOf(r.getStatus()), TreeMap::new, Collectors.counting()));
        System.out.printf("%-34s rows=%-3d active %s, inactive %d%n", name, count, states,
            all.stream().filter(r -> !r.getIsActive()).count());
    }
}
