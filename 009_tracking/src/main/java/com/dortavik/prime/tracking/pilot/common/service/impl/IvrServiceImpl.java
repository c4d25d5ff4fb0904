/*
 * Places and tracks IVR voice calls to pilots about their duties. makeIvrCall saves a QUEUED call
 * log and asks the notification service to dial, pointing the provider back at this service's
 * handleivr paths. The callback overloads record each call outcome and redial while the duty is
 * unconfirmed, capped by the count of QUEUED logs per duty. handleDutyAcceptanceIvr builds the
 * keypad menu for the call, and a press of 1 accepts the duty. The delay-warning and e-way bill
 * methods post a CallRequestDto carrying a profile code, a language and one scheduled attempt.
 * createIvrEvent and handleEvent form a self-rescheduling loop through CommandExecutor.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.ozonetel.kookoo.CollectDtmf;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;
import com.dortavik.prime.tracking.pilot.common.config.NotificationConfig;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.dto.CallRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.Response;
import com.dortavik.prime.tracking.pilot.common.enums.IvrCallStatus;
import com.dortavik.prime.tracking.pilot.common.enums.IvrTelcoCodesRecall;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.EWayBill;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ivr.IvrCallLog;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ivr.IvrInputCount;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.IvrCallLogRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.IvrInputCountRepository;
import com.dortavik.prime.tracking.pilot.common.service.DutyActionService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.EwayBillService;
import com.dortavik.prime.tracking.pilot.common.service.IvrService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppUserPropertyService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.IvrEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.joda.time.DateTime;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class IvrServiceImpl implements IvrService {

	private static final Logger log = LoggerFactory.getLogger(IvrServiceImpl.class);

	private static final String LANGUAGE = "language";

	/**
	 * Prefix joined directly with the language enum name and a file name, e.g. ENGLISH plus
	 * "InformDuty.mp3".
	 */
	@Value("${audio.url}")
	public String AUDIO_URL;

	@Value("${ivr.upper.time.limit}")
	public String IVR_UPPER_TIME_LIMIT;

	/**
	 * "handleivr" is appended with no separator, so this base is expected to end with a slash.
	 */
	@Value("${pilot.internalurl}")
	public String PILOT_TRACKING_BASE_URL;

	@Autowired
	@Qualifier("restTemplate_with_10s_timeout")
	private RestTemplate restTemplate;

	@Autowired
	private DutyActionService dutyActionService;

	@Autowired
	private UserService userService;

	@Autowired
	private DutyService dutyService;

	@Autowired
	private NotificationConfig notificationConfig;

	/**
	 * Same repository type as ivrCallLogRepository; the methods below use both fields for the same
	 * call-log table.
	 */
	@Autowired
	private IvrCallLogRepository pilotIvrCallRepository;

	@Autowired
	private PilotAppUserPropertyService pilotAppUserPropertyService;

	@Autowired
	private PrimePropertyService primePropertyService;

	@Autowired
	private EwayBillService ewayBillService;

	@Autowired
	private IvrInputCountRepository ivrInputCountRepository;

	@Autowired
	private IvrCallLogRepository ivrCallLogRepository;

	@Autowired
	private CommandExecutor commandExecutor;

	@Autowired
	private PilotPoolCacheService pilotPoolCacheService;

	@Override
	public String timeToSpeech(DateTime expectedReportingTime) {
		String am_pm = "a.m.";
		// Converts to IST before reading fields, so the spoken time is IST whatever zone the input
		// carries.
		DateTime reportTimeIst = expectedReportingTime.toDateTime(ChronosConstants.IST);
		int hour = reportTimeIst.getHourOfDay();
		int minute = reportTimeIst.getMinuteOfHour();
		// 12-hour conversion: 13:05 IST yields "1 . . . . 5 . . . . pm", and the minute is not
		// zero-padded.
		if (hour > 11) {
			am_pm = "pm";
			hour = hour - 12;
		}
		// Covers both midnight (0 stays 0, becomes 12 a.m.) and noon (12 minus 12 is 0, becomes 12
		// pm).
		if (hour == 0) {
			hour = hour + 12;
		}
		return hour + " . . . . " + minute + " . . . . " + am_pm;
	}

	public void acceptDutyThroughIvr(final String contactNo) {
		User pilot = userService.getUserByContactNumber(contactNo);
		PilotDuty pilotDuty = dutyService.getLatestDutyByUserId(pilot.getId());
		// Only the duty update is guarded; a failure there is logged and the caller carries on.
		try {
			dutyActionService.updatePilotActionFromIvr(pilot, pilotDuty);
		} catch (Exception e) {
			log.error("Failed to accept duty through ivr for contactNo {}", contactNo, e);
		}
	}

	// handle the queued Calls
	public void handleIvrCallback(final IvrCallLog ivrCallLog) {
		// Any failure in lookup, save or redial is logged here and never reaches the HTTP callback
		// caller.
		try {
			PilotDuty p = dutyService.findOne(ivrCallLog.getDutyId());
			// The action flag is set only when the duty is already confirmed and the status is
			// "Answered", ignoring case.
			if (p.getIsConfirmed() && ivrCallLog.getStatus().equalsIgnoreCase("Answered")) {
				ivrCallLog.setAction(true);
			}
			pilotIvrCallRepository.save(ivrCallLog);
			// Redial needs all three: fewer than 3 QUEUED logs for the duty, a status listed in
			// IvrTelcoCodesRecall, and an unconfirmed duty. Each makeIvrCall adds one QUEUED log,
			// so after calls one, two and three the count reaches 3 and redialing stops.
			if (pilotIvrCallRepository.countByDutyIdAndIvrCallStatus(ivrCallLog.getDutyId(),
					IvrCallStatus.QUEUED) < 3
					&& IvrTelcoCodesRecall.hasValue(ivrCallLog.getStatus())
					&& !p.getIsConfirmed()) {
				try {
					// Blocks the current thread for 60 seconds before redialing, so the callback
					// request that led here waits that long.
					Thread.sleep(60 * 1000);
					log.info("Making another call for dutyID: " + p.getId());
					makeIvrCall(ivrCallLog.getPilotId(), p.getId());
				} catch (InterruptedException e) {
					log.info("Interrupted Exception. Thread could not sleep: " + e.getMessage());
				}
			} else {
				log.info("No more calls for dutyId: " + p.getId());
			}
		} catch (Exception e) {
			log.error("Exception occurred in handling callback", e);
		}

	}

	@Override
	public void makeIvrCall(Long pilotId, Long dutyId) {
		User pilot = userService.findById(pilotId);
		// The same cap of three QUEUED logs per duty is checked here, so calls from handleEvent
		// count toward it too.
		if (pilot != null
				&& pilotIvrCallRepository.countByDutyIdAndIvrCallStatus(
						dutyId, IvrCallStatus.QUEUED) < 3) {
			log.info("Pilot Found: " + pilot.getId());
			try {
				IvrCallLog ivrCallLog = IvrCallLog.builder()
						.dutyId(dutyId).pilotId(pilotId).ivrCallStatus(IvrCallStatus.QUEUED)
						.saveTimestamp(DateTime.now()).build();
				// Saved before the HTTP request, so a request that fails still counts toward the
				// three-call limit.
				pilotIvrCallRepository.save(ivrCallLog);
				ParameterizedTypeReference<Response<String>> typeRef = new ParameterizedTypeReference<Response<String>>() {
				};
				log.info(
						"makeIvrCall pilotId {} contactNumber {} callbackUrl {} "
								+ "url {}",
						pilot.getId(),
						pilot.getContactNo(),
						PILOT_TRACKING_BASE_URL + "handleivr/ivrcallback",
						PILOT_TRACKING_BASE_URL + "handleivr");
				// The three URI template variables are filled in order (contactNumber,
				// callbackUrl, url) and encoded by RestTemplate. The POST has no body.
				ResponseEntity<Response<String>> response =
						restTemplate.exchange(
								notificationConfig.rootUrl
										+ "/api/v1/ivr/custom-request?contactNumber="
										+ "{contactNumber}&callbackUrl={callbackUrl}&url={url}",
								HttpMethod.POST,
								null, typeRef,
								pilot.getContactNo(),
								PILOT_TRACKING_BASE_URL + "handleivr/ivrcallback",
								PILOT_TRACKING_BASE_URL + "handleivr");

				log.info("IVR Call Response for pilotID(" + pilotId + "): {} " + response);
			} catch (Exception ex) {
				log.error("Failed to execute ivr call for pilotId {} dutyId {}", pilotId,
						dutyId, ex);
			}

		}
	}

	@Override
	public void makeCallAfterP2PWarning(Long pilotId, String vehicleNumber) {
		// This method and makeAfterReportWarningCall differ only in the profile code they pass.
		makePilotDelayWarningIVRCall(pilotId, vehicleNumber, "prime_after_p2p_warning");
	}

	@Override
	public void makeAfterReportWarningCall(Long pilotId, String vehicleNumber) {
		makePilotDelayWarningIVRCall(pilotId, vehicleNumber, "prime_after_report_warning"
		);
	}

	private void makePilotDelayWarningIVRCall(Long pilotId, String vehicleNumber,
			String profileCodeValue) {
		User pilot = userService.findById(pilotId);
		// One attempt, 30 seconds from now as epoch milliseconds, computed even when the pilot is
		// then not found.
		Long attemptTimeStamp = DateTime.now().plusSeconds(30).getMillis();
		if (pilot != null) {
			log.info("makePilotDelayWarningIVRCall pilotId {} vehicleNumber {} profileCodeValue "
					+ "{}", pilotId, vehicleNumber, profileCodeValue);
			SupportedLanguage pilotLanguage = pilotAppUserPropertyService.getLanguageByPilotId(pilot.getId());
			log.info("Pilot Found: " + pilot.getId());
			String url = notificationConfig.rootUrl + notificationConfig.ivrApi;
			Map<String, String> params = new HashMap<>();
			params.put("vehicle_number", vehicleNumber);
			// Only ENGLISH is kept; every other language, including BENGALI, is sent as HINDI.
			if (pilotLanguage.equals(SupportedLanguage.ENGLISH)) {
				params.put(LANGUAGE, SupportedLanguage.ENGLISH.name());
			} else {
				params.put(LANGUAGE, SupportedLanguage.HINDI.name());
			}
			CallRequestDto callRequestDto = new CallRequestDto();
			callRequestDto.setContactNumber(pilot.getContactNo());
			callRequestDto.setParameters(params);
			callRequestDto.setProfileCode(profileCodeValue);
			callRequestDto.setCallAttempts(new Long[]{
					attemptTimeStamp});
			// No try block, so HTTP errors from the notification service propagate to the caller.
			restTemplate.postForEntity(url, callRequestDto, Object.class);
		}
	}

	/**
	 * This method creates the call request for pilot for eway-bill
	 * @param pilotId
	 * @param interval
	 * @param trackingId
	 */
	@Override
	public void makeEWayAlertCall(Long pilotId, Integer interval, Long trackingId) {
		// Any active e-way bill for the tracking id means the pilot has already acted, so no call
		// is made.
		List<EWayBill> ewayBills = ewayBillService.getEwayBillListbyVntIdAndIsActiveTrue(trackingId);
		if (!CollectionUtils.isEmpty(ewayBills)) {
			log.info("Pilot taken action on eway bill, So do not make IVR call {}", ewayBills);
			return;
		}
		// Defaults to false, so a missing property disables these alerts.
		Boolean ewayBillAlert = primePropertyService
				.getValueOrDefault(PrimePropertyName.EWAY_BILL_ALERT_ENABLED, false, Boolean.class);

		if (!ewayBillAlert) {
			return;
		}
		User pilot = userService.findById(pilotId);
		// The attempt is scheduled interval hours ahead, e.g. interval 2 at 10:00 gives the epoch
		// millis of 12:00.
		Long attemptTimeStamp = DateTime.now().plusHours(interval).getMillis();
		if (pilot != null) {
			SupportedLanguage pilotLanguage = pilotAppUserPropertyService.getLanguageByPilotId(pilot.getId());
			log.info("Pilot Found: {} interval {} trackingId {}", pilot.getId(), interval, trackingId);
			String url = notificationConfig.rootUrl + notificationConfig.ivrApi;
			Map<String, String> params = new HashMap<>();
			// Unlike the delay warning, BENGALI is passed through here as well as ENGLISH; every
			// other language falls back to HINDI.
			if (pilotLanguage.equals(SupportedLanguage.ENGLISH) || pilotLanguage.equals(SupportedLanguage.BENGALI)) {
				params.put(LANGUAGE, pilotLanguage.name());
			} else {
				params.put(LANGUAGE, SupportedLanguage.HINDI.name());
			}
			CallRequestDto callRequestDto = new CallRequestDto();
			callRequestDto.setContactNumber(pilot.getContactNo());
			callRequestDto.setParameters(params);
			callRequestDto.setProfileCode("prime_eway_bill");
			callRequestDto.setCallAttempts(new Long[]{attemptTimeStamp});
			ResponseEntity<?> responseEntity = restTemplate.postForEntity(url, callRequestDto, Object.class);
			responseEntity.getBody();
		}
	}

	@Override
	public com.ozonetel.kookoo.Response handleDutyAcceptanceIvr(HttpServletRequest request) {
		// The provider's event parameter selects the step: NewCall plays the menu, GotDTMF handles
		// the key press, and anything else (including null) hangs up.
		String event = request.getParameter("event");
		com.ozonetel.kookoo.Response r = new com.ozonetel.kookoo.Response();
		User pilot = userService.getUserByContactNumber(request.getParameter("cid"));
		if (pilot == null) {
			log.error("IVR: Pilot is null for contact number: {}", request.getParameter("cid"));
			// Returns null instead of an IVR response when the caller's number has no pilot or the
			// pilot has no duty.
			return null;
		}
		PilotDuty pilotDuty = dutyService.getLatestDutyByUserId(pilot.getId());
		if (pilotDuty == null) {
			return null;
		}
		SupportedLanguage pilotLanguage = pilotAppUserPropertyService.getLanguageByPilotId(pilot.getId());
		if (null != event && event.equalsIgnoreCase("NewCall")) {
			CollectDtmf cd = new CollectDtmf(1, "#", 4);
			cd.addPlayAudio(AUDIO_URL + pilotLanguage.name() + "InformDuty.mp3");
			// Speaks the reporting time between the two audio prompts, using timeToSpeech's IST
			// 12-hour form.
			cd.addPlayText(timeToSpeech(pilotDuty.getExpectedReportTimestamp()));
			cd.addPlayAudio(AUDIO_URL + pilotLanguage.name() + "PressOneToAccept.mp3");
			r.addCollectDtmf(cd);
		} else if (null != event && event.equalsIgnoreCase("GotDTMF")) {
			// Pressing 1 plays the confirmation and hangs up, and only then records acceptance
			// through acceptDutyThroughIvr.
			if (request.getParameter("data").equals("1")) {
				r.addPlayAudio(AUDIO_URL + pilotLanguage.name() + "Accepted.mp3");
				r.addHangup();
				acceptDutyThroughIvr(request.getParameter("cid"));
			} else {
				Long sid = Long.parseLong(request.getParameter("sid"));
				// Gives exactly one retry per call session (sid). The first wrong key saves an
				// IvrInputCount row and prompts again, and a second wrong key finds that row and
				// hangs up.
				if (ivrInputCountRepository.countBySid(sid) == 1) {

					r.addHangup();
				} else {
					IvrInputCount ivrInputCount = new IvrInputCount(null, sid);
					ivrInputCountRepository.save(ivrInputCount);
					CollectDtmf collect = new CollectDtmf(1, "#", 10);
					collect.addPlayAudio(AUDIO_URL + pilotLanguage.name() + "NotAccepted.mp3");
					r.addCollectDtmf(collect);
				}
			}
		} else {
			r.addHangup();
		}
		return r;
	}

	@Override
	public void handleIvrCallback(Long sId, Long callerId,
			Long phoneNo, Integer duration, String startTime, String status) {
		// Deduplicates by sid: only the first callback for a call session is processed, and
		// repeats are only logged.
		if (ivrCallLogRepository.countBySid(sId) == 0) {
			User pilot = userService
					.getUserByContactNumber(Long.toString(phoneNo));
			if (null == pilot) {
				log.warn("Pilot not available for sid {} callerId {} phoneNo {} status {}", sId, callerId, phoneNo, status);
				return;
			}
			PilotDuty pilotDuty = dutyService.getLatestDutyByUserId(pilot
					.getId());
			if (pilotDuty == null) {
				return;
			}
			// If the pilot's latest duty has QUEUED logs, the outcome is recorded as PROCESSED and
			// may trigger a redial.
			if (ivrCallLogRepository.countByDutyIdAndPilotIdAndIvrCallStatus(
					pilotDuty.getId(), pilot.getId(),
					IvrCallStatus.QUEUED) > 0) {
				IvrCallLog ivrCallLog = new IvrCallLog(null,
						pilotDuty.getId(), pilot.getId(), sId, callerId,
						phoneNo, duration, startTime, status, false, IvrCallStatus.PROCESSED, DateTime.now());
				log.info("Making another call for duty: " + pilotDuty.getId());
				// Delegates to the single-argument overload, which saves the log and may sleep 60
				// seconds before redialing.
				handleIvrCallback(ivrCallLog);
			} else {
				// Otherwise the pilot's newest QUEUED log belongs to an earlier duty. The outcome
				// is then saved as DUTY_CHANGED against that old duty, with no redial.
				IvrCallLog ivrCallLog = ivrCallLogRepository
						.findTop1ByPilotIdAndIvrCallStatusOrderByIdDesc(
								pilot.getId(), IvrCallStatus.QUEUED);
				if (ivrCallLog != null) {
					log.info("Pilot's Duty has been changed from "
							+ ivrCallLog.getDutyId() + " to "
							+ pilotDuty.getId());
					IvrCallLog ivrNewCallLog = new IvrCallLog(null,
							ivrCallLog.getDutyId(), pilot.getId(), sId,
							callerId, phoneNo, duration, startTime, status,
							false, IvrCallStatus.DUTY_CHANGED, DateTime.now());
					ivrCallLogRepository.save(ivrNewCallLog);
				}else{
					log.info("Queued Call Entry for the pilot not found");
				}
			}
		} else {
			log.info("Repeated Callback for sid: " + sId);
		}
	}

	@Override
	public int countIvrCallLogsByDutyIdAndIvrCallStatus(Long dutyId, IvrCallStatus ivrCallStatus) {
		return ivrCallLogRepository.countByDutyIdAndIvrCallStatus(dutyId, ivrCallStatus);
	}

	@Override
	public void createIvrEvent(Long pilotDutyId, DateTime executionTimestamp) {
		IvrEvent ivrEvent = new IvrEvent(pilotDutyId);
		ivrEvent.setScheduledTimestamp(executionTimestamp);
		try {
			// A scheduling failure is only logged, which silently ends the handleEvent chain for
			// this duty.
			commandExecutor.command(ivrEvent, true);
		} catch (SchedulerException ex) {
			log.warn("Failed to schedule {} event {}", ivrEvent.getClass(), ex);
		}
	}

	@Override
	public void handleEvent(IvrEvent event) {
		// The loop stops when the duty is no longer active, the pilot is not in the pool cache,
		// the state is not DUTY_SENT, or the home node is not in HUBS_FOR_V2.
		PilotDuty pilotDuty = dutyService.getActiveDuty(event.getPilotDutyId());
		if (null == pilotDuty) {
			log.info("Ivr Event expired {}", event);
			return;
		}
		Long pilotId = pilotDuty.getPilotId();
		PilotCacheObject pilot = pilotPoolCacheService.get(pilotId, true);
		if (null == pilot || !pilot.getPilotState().equals(PilotState.DUTY_SENT) || !((List) AllocationEnums.HUBS_FOR_V2.value())
				.contains(pilot.getHomeNode()
						)) {
			log.info("Event expired {}, pilot state {}", event, pilot);
			return;
		}
		// Each round still passes makeIvrCall's three-QUEUED cap, while the event chain keeps
		// rescheduling until one of the stop conditions holds.
		makeIvrCall(pilotId, event.getPilotDutyId());
		// The next run is offset from this event's execution timestamp, not from now. Joda's
		// plus(long) adds the buffer as milliseconds.
		createIvrEvent(pilotDuty.getId(), event.getExecutionTimestamp()
				.plus(AllocationEnums.IVR_CALL_BUFFER_FROM_PREVIOUS_CALL.longValue()));
	}

	@Override
	public List<IvrCallLog> getIvrCallLogForDutyIds(List<Long> pilotDutyIds) {
		// Returns only the QUEUED logs, i.e. the calls placed, not the callback outcomes recorded
		// as PROCESSED or DUTY_CHANGED.
		return ivrCallLogRepository.findByDutyIdInAndIvrCallStatus(pilotDutyIds, IvrCallStatus.QUEUED);
	}
}
