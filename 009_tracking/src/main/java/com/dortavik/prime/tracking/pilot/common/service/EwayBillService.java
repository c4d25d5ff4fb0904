/*
 * Declares storage and lookup of e-way bill records, by id, by bill number or by the vnt id they
 * belong to, along with bill number parsing, ticket creation for a bill and bulk removal.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.enums.EWayBillGeneratedTicketType;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.EWayBill;

import java.util.List;

public interface EwayBillService {
  EWayBill save(EWayBill ewb);

  void save(List<EWayBill> eWayBills);

  List<EWayBill> getEwayBillListbyVntIdAndIsActiveTrue(Long vntId);

  boolean createOrUpdateTicket(EWayBill ewb, EWayBillGeneratedTicketType onDuty);

  List<EWayBill> getValidEwayBills(Long vntId);

  List<EWayBill> getEwayBillByVntId(Long vntId);

  /**
   * Declared to throw InvalidActionException, so every caller must handle a number that cannot be
   * parsed.
   */
  String parseWayBillNumber(String wayBillNumber) throws InvalidActionException;

  List<EWayBill> getEwayBillByNumber(List<String> ewayBills);

  EWayBill getById(Long ewayBillId);

  void removeEwayBills(List<EWayBill> eWayBillList);
}
