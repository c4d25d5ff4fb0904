/*
 * Holds only the newest version of each payout in memory, keyed by id. A write with an existing id
 * replaces the earlier version, so an older updatedAt can never match a query again.
 * updatedBetween returns payouts in ascending id order, while byIds follows the order of the ids
 * it is given.
 */
package com.dortavik.prime.compassintegration.example;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.joda.time.DateTime;

/**
 * The caller's own data: monthly pilot payouts, each version stamped with when it was written.
 */
public class PayoutLedger {

    @Getter
    @AllArgsConstructor
    public static class Payout {
        private final long id;
        private final String pilotCode;
        private final String period;
        private final long amount;
        private final String costCentre;
        private final DateTime updatedAt;
    }

    private final Map<Long, Payout> payouts = new TreeMap<>();

    /** Writes a payout, or a new version of one (same id). */
    public void write(final Payout payout) {
        payouts.put(payout.getId(), payout);
    }

    public void clear() {
        payouts.clear();
    }

    public List<Payout> updatedBetween(final DateTime from, final DateTime to) {
        // The window is half-open: from is inclusive and to is exclusive. A payout corrected at
        // DAY2 matches [DAY2, DAY3) but no longer matches [DAY1, DAY2).
        return payouts.values().stream()
                .filter(p -> !p.getUpdatedAt().isBefore(from) && p.getUpdatedAt().isBefore(to))
                .collect(Collectors.toList());
    }

    public List<Payout> byIds(final List<Long> ids) {
        final List<Payout> list = new ArrayList<>();
        // Unknown ids are skipped, and a repeated id yields the same payout twice.
        ids.stream().filter(payouts::containsKey).forEach(id -> list.add(payouts.get(id)));
        return list;
    }
}
