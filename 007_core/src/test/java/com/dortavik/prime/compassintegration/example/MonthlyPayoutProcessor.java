/*
 * Turns ledger payouts into Compass requests for the library. Both getCompassData variants read
 * payouts, either by an update-time window or by ids, and map each payout to one request keyed by
 * its padded row code. Each request's field values are pilotCode, period, amount and costCentre,
 * in that insertion order. Delete requests are built from the library's existing requests rather
 * than from the ledger. They copy the values already stored and add deleted=true, so a cancelled
 * payout is reported with the values it was last sent with, even if the ledger has changed since.
 */
package com.dortavik.prime.compassintegration.example;

import com.dortavik.prime.compassintegration.core.enums.CompassEntityType;
import com.dortavik.prime.compassintegration.core.model.mongo.CompassRequest;
import com.dortavik.prime.compassintegration.core.service.CompassIntegrationProcessorService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

/**
 * The caller's processor for PILOT_MONTHLY_PAYOUT_EXPENSE: one Compass record per payout, row code
 * "PAYOUT-<id>"; a delete record repeats the booked values with "deleted": true.
 */
public class MonthlyPayoutProcessor implements CompassIntegrationProcessorService {

    private static final String ENTITY_CODE = CompassEntityType.PILOT_MONTHLY_PAYOUT_EXPENSE.getEntityCode();

    private final PayoutLedger ledger;

    public MonthlyPayoutProcessor(final PayoutLedger ledger) {
        this.ledger = ledger;
    }

    /**
     * Pads the id to four digits, so 2 becomes "PAYOUT-0002" and 12 becomes "PAYOUT-0012"; ids
     * above 9999 print in full. CompassExample uses this method to name the rows it deletes, so
     * both sides produce the same code.
     */
    public static String rowCode(final long payoutId) {
        return String.format("PAYOUT-%04d", payoutId);
    }

    @Override
    public List<CompassRequest> getCompassData(final DateTime from, final DateTime to) {
        return toRequests(ledger.updatedBetween(from, to));
    }

    @Override
    public List<CompassRequest> getCompassData(final List<Long> ids) {
        return toRequests(ledger.byIds(ids));
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<CompassRequest> getCompassDataOnDelete(final List<CompassRequest> compassRequests) {
        return compassRequests.stream().map(old -> {
            // The values are copied into a new map, so adding "deleted" leaves the old request's
            // map untouched. The cast assumes the stored field values form a map with String keys.
            final Map<String, Object> values = new LinkedHashMap<>((Map<String, Object>) old.getFieldValues());
            values.put("deleted", true);
            return CompassRequest.getNewCompassRequest(ENTITY_CODE, old.getEntityRowCode(), values);
        }).collect(Collectors.toList());
    }

    private static List<CompassRequest> toRequests(final List<PayoutLedger.Payout> payouts) {
        return payouts.stream().map(p -> {
            final Map<String, Object> values = new LinkedHashMap<>();
            values.put("pilotCode", p.getPilotCode());
            values.put("period", p.getPeriod());
            values.put("amount", p.getAmount());
            values.put("costCentre", p.getCostCentre());
            return CompassRequest.getNewCompassRequest(ENTITY_CODE, rowCode(p.getId()), values);
        }).collect(Collectors.toList());
    }
}
