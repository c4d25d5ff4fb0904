/*
 * Contract for storing e-way bill requests and recording their status per e-way bill, either for a
 * detail status check or for a vehicle status check.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.enums.EwayBillRequestStatusType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.EWayBill;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.EWayBillRequest;

import java.util.List;

public interface EwayBillRequestService {

  List<EWayBillRequest> getAllActiveRequest();

  EWayBillRequest save(EWayBillRequest ewayBillRequest);

  /**
   * In the shown implementation the two update methods differ only in the API type recorded on the
   * request.
   */
  EWayBillRequest updateEwayBillDetailStatusRequest(EWayBill eWayBill, EwayBillRequestStatusType status,String vehicleNumber,Boolean isActive);

  EWayBillRequest updateEwayBillVehicleDetailStatusRequest(EWayBill eWayBill, EwayBillRequestStatusType status,String vehicleNumber,Boolean isActive);

  EwayBillRequestStatusType findEwayBillDetailStatusRequest(String ewayBillNumber);
  
}
