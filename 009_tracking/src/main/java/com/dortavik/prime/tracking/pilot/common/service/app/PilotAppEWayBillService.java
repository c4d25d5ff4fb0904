package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.PilotAppEwayBillResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppManualConfirmDto;
import com.dortavik.prime.tracking.pilot.common.dto.vyom.GeneratedEWBdetailDto;
import com.dortavik.prime.tracking.pilot.common.enums.EWayBillGeneratedTicketType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.EWayBill;

import java.util.List;

import org.joda.time.DateTime;

public interface PilotAppEWayBillService {

	/**
	 * fromOpsPortal is a boxed Boolean, so null is a third possible value beside true and false.
	 */
	List<PilotAppEwayBillResponseDto> uploadEwayBill(
    User user, Long vntId, List<String> ewbNumbers, Boolean fromOpsPortal);

	List<PilotAppEwayBillResponseDto> getActiveEWayBillByVntId(Long vntId);

	List<PilotAppEwayBillResponseDto> getActiveEWayBillByJourneyId(Long journeyId);

	List<PilotAppEwayBillResponseDto> createEwayBillDto(List<EWayBill> list);

	/**
	 * The parameter is named Id, with a capital letter. The return value is a list of DTOs.
	 */
	List<PilotAppEwayBillResponseDto> inActiveAllEwbVntId(Long Id);

	/**
	 * Both the vnt id and the duty id are passed along with the ticket type.
	 */
	void generateEwayBillTicket(Long vntId,Long dutyId,EWayBillGeneratedTicketType ewayBillGeneratedTicketType);

	EWayBill manualConfirmation(PilotAppManualConfirmDto pilotAppManualConfirmDto) throws PrimeException;

	void sendNotification(Long pilotId);

	void updateTicketAndSendNotification(String ticketId);

	/**
	 * This function is used to check if the vehicle is moving in the right direction.
	 *
	 * @param ewbDetail - Eway bill details.
	 * @param vntId - Vntid of the vent.
	 * @return - Returns true, if the truck is moving in the right direction.
	 */
	public Boolean isVehicleMovingRightDirection (GeneratedEWBdetailDto ewbDetail, Long vntId);

	/**
	 * The caller supplies the current time instead of reading it inside the method.
	 */
	public void EWayBillsExpiryAlerts(DateTime now);
}
