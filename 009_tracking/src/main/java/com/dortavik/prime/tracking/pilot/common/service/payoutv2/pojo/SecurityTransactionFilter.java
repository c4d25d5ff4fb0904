package com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo;

import lombok.NoArgsConstructor;

/**
 * Filter of the pilot security (deposit) transactions; it takes the shared criteria of
 * {@link TransactionFilter} (dates, hub, status, pilot, partial pilot code).
 */
@NoArgsConstructor
public class SecurityTransactionFilter extends TransactionFilter {
}
