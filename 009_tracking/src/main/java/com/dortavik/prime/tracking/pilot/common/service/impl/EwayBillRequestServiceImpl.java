/*
 * Keeps the active e-way bill request for each transactional reference up to date. Both update
 * methods look up the active request for the bill's transaction reference. They then hand it to a
 * shared helper that creates a row when none exists, overwrites its fields and saves it through
 * the repository. Status lookups go by e-way bill number instead.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.enums.EwayBillRequestStatusType;
import com.dortavik.prime.tracking.pilot.common.enums.EWayBillAPIType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.EWayBill;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.EWayBillRequest;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.EWayBillRequestRepository;
import com.dortavik.prime.tracking.pilot.common.service.EwayBillRequestService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EwayBillRequestServiceImpl implements EwayBillRequestService {
	private static final Logger log = LoggerFactory.getLogger(EwayBillRequestServiceImpl.class);

	@Autowired
	EWayBillRequestRepository eWayBillRequestRepository;

	@Override
	public List<EWayBillRequest> getAllActiveRequest() {
		return eWayBillRequestRepository.findByIsActiveIsTrue();
	}

	@Override
	public EWayBillRequest save(EWayBillRequest eWayBillRequest) {
		return eWayBillRequestRepository.save(eWayBillRequest);
	}

	/**
	 * Records a detail-status check; a bill with no active request for its reference gets a fresh
	 * row.
	 */
	@Override
	public EWayBillRequest updateEwayBillDetailStatusRequest(EWayBill eWayBill, EwayBillRequestStatusType status,
			String vehicleNumber, Boolean isActive) {
		EWayBillRequest ewayBillRequest = eWayBillRequestRepository
				.findByTransactionalReferenceAndIsActiveIsTrue(eWayBill.getTransactionRef());
		return updateEwayBillRequest(ewayBillRequest, eWayBill, status, EWayBillAPIType.E_WAY_BILL_DETAIL_STATUS,
				vehicleNumber, isActive);
	}

	@Override
	public EWayBillRequest updateEwayBillVehicleDetailStatusRequest(EWayBill eWayBill, EwayBillRequestStatusType status,
			String vehicleNumber, Boolean isActive) {
		EWayBillRequest ewayBillRequest = eWayBillRequestRepository
				.findByTransactionalReferenceAndIsActiveIsTrue(eWayBill.getTransactionRef());
		return updateEwayBillRequest(ewayBillRequest, eWayBill, status, EWayBillAPIType.VEHICLE_STATUS, vehicleNumber,
				isActive);
	}

	/**
	 * The bill's fields, the status and the API type always overwrite the stored values, while the
	 * stored vehicle number is kept when null is passed. Passing isActive false retires the row,
	 * so the next lookup by reference finds nothing and a new request is created.
	 */
	private EWayBillRequest updateEwayBillRequest(EWayBillRequest ewayBillRequest, EWayBill eWayBill,
			EwayBillRequestStatusType status, EWayBillAPIType eWayBillAPIType, String vehicleNumber, Boolean isActive) {
		if (null == ewayBillRequest) {
			ewayBillRequest = new EWayBillRequest();
			log.info("Same EWB detail  new request created");


		}
		ewayBillRequest.setTransactionalReference(eWayBill.getTransactionRef());
		ewayBillRequest.setApiType(eWayBillAPIType);
		ewayBillRequest.setEwbNumber(eWayBill.getEwayBillNumber());
		ewayBillRequest.setEwbStatus(status);
		ewayBillRequest.setCreatedBy(eWayBill.getCreatedBy());
		if(vehicleNumber!=null)
		{
			ewayBillRequest.setVehicleNumber(vehicleNumber);
		}
		ewayBillRequest.setIsActive(isActive);
		return save(ewayBillRequest);

	}

	/**
	 * Returns the status of the active request for this bill number, or null when there is none;
	 * more than one active match makes the single-result query throw.
	 */
	@Override
	public EwayBillRequestStatusType findEwayBillDetailStatusRequest(String ewayBillNumber) {
		EWayBillRequest eWayBillRequest = eWayBillRequestRepository
				.findByEwbNumberAndIsActiveTrue(ewayBillNumber);

		if (eWayBillRequest == null) {
			return null;
		} else
			return eWayBillRequest.getEwbStatus();
	}
}
