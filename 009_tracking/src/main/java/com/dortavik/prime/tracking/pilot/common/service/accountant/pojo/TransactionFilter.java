/*
 * Criteria for searching transactions: a time window bounded by two Joda DateTime values, plus
 * lists of transaction numbers, user ids, debit clients and credit clients to match.
 */
package com.dortavik.prime.tracking.pilot.common.service.accountant.pojo;

import com.dortavik.prime.tracking.pilot.common.service.accountant.enums.ClientEnum;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@ToString
@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"startDate", "endDate", "transactionNumber", "userId",
    "debitClient", "creditClient"})))
@NoArgsConstructor
public class TransactionFilter {
  private DateTime startDate;
  private DateTime endDate;

  // Each criterion is a list so one filter can hold several values; under the no-args constructor
  // every field, including both dates, starts null.
  private List<String> transactionNumber;
  private List<Long> userId;
  private List<ClientEnum> debitClient;
  private List<ClientEnum> creditClient;

}
