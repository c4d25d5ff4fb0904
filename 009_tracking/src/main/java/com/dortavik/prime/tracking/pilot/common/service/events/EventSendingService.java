/*
 * Builds outbound messages and events for the tracking service and hands them to other components
 * for delivery. publishEvent serializes any object to JSON and sends it to the SQS publisher as a
 * typed Message. pushActionEvent turns a pilot action plus the matching activity into a
 * PilotBaseEvent and posts it asynchronously to the vehicle service. Neither method throws to its
 * caller on a send failure; problems are logged or the call is skipped.
 */
package com.dortavik.prime.tracking.pilot.common.service.events;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.common.dto.events.PilotBaseEvent;
import com.dortavik.prime.tracking.common.dto.events.PrimeEventType;
import com.dortavik.prime.tracking.pilot.common.dto.Message;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.MessageType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.service.PrimeEventPushService;
import com.dortavik.prime.tracking.pilot.common.service.publisher.SQSPublisherService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class EventSendingService {

    private static final Logger log = LoggerFactory.getLogger(EventSendingService.class);

    /**
     * Prefix for the vehicle event endpoint; pushActionEvent appends a path that begins with "/",
     * so this value is used without a trailing slash.
     */
    @Value("${vehicle.internalurl}")
    public String VEHICLE_BASE_URL;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private SQSPublisherService sqsPublisherService;

    @Autowired
    private PrimeEventPushService eventPushService;

    /**
     * Null object or null messageType sends nothing and only logs. Otherwise the object becomes
     * the Message body as Jackson JSON, and messageGroupId is passed through to the publisher
     * unchanged. Any exception from serialization or publishing is logged and swallowed, so
     * callers cannot tell whether the message went out.
     */
    public <T> void publishEvent(T object, MessageType messageType, String messageGroupId) {
        if (null != object && null != messageType) {
            try {
                log.info("Publishing messageType {} object {}", messageType, object);
                String messageBody = objectMapper.writeValueAsString(object);
                Message message = new Message(messageType, messageBody);
                sqsPublisherService.publishMessage(message, messageGroupId);
            } catch (Exception e) {
                log.error("Exception occurred while publishing type {} object {}", messageType, object, e);
            }
        } else {
            log.error("object or messageType not provided. object {} messageType {}", object, messageType);
        }
    }

    public void pushActionEvent(PilotActionRequestDTO pilotActionDto, PilotActivity pilotActivity,
                                HistoryTriggerSource source) {
        // An event is keyed by vehicle, so an activity without a vehicle number produces no push.
        // pilotActionDto and source must be non-null, because their getters and name() are called
        // without checks.
        if (null == pilotActivity || null == pilotActivity.getVehicleNumber()) {
            return;
        }

        PilotBaseEvent pilotEvent = new PilotBaseEvent();
        pilotEvent.setEventTimestamp(pilotActionDto.getTimestamp());
        pilotEvent.setPilotLat(pilotActionDto.getLatitude());
        pilotEvent.setPilotLng(pilotActionDto.getLongitude());
        pilotEvent.setPilotId(pilotActivity.getPilotId());
        pilotEvent.setVehicleNodeTrackingId(pilotActionDto.getVehicleNodeTrackingId());
        pilotEvent.setVehicleNumber(pilotActivity.getVehicleNumber());
        pilotEvent.setHistoryTriggerSource(source.name());
        // The event type follows the action: start and plan-left map to VEHICLE_START, and
        // plan-reached and end map to VEHICLE_STOP. Start and end take their node from the
        // activity's planned start or end node. Plan-left and plan-reached take the node carried
        // in the request.
        switch (pilotActionDto.getActionType()) {
            case ACTIVITY_START:
                pilotEvent.setEventType(PrimeEventType.PILOT_EVENT_VEHICLE_START);
                pilotEvent.setNodeType(pilotActivity.getStartNodeType());
                pilotEvent.setNodeId(pilotActivity.getStartNodeId());
                break;
            case ACTIVITY_PLAN_LEFT:
                pilotEvent.setEventType(PrimeEventType.PILOT_EVENT_VEHICLE_START);
                pilotEvent.setNodeType(pilotActionDto.getNodeType());
                pilotEvent.setNodeId(pilotActionDto.getNodeId());
                break;
            case ACTIVITY_PLAN_REACHED:
                pilotEvent.setEventType(PrimeEventType.PILOT_EVENT_VEHICLE_STOP);
                pilotEvent.setNodeType(pilotActionDto.getNodeType());
                pilotEvent.setNodeId(pilotActionDto.getNodeId());
                break;
            case ACTIVITY_END:
                pilotEvent.setEventType(PrimeEventType.PILOT_EVENT_VEHICLE_STOP);
                pilotEvent.setNodeType(pilotActivity.getEndNodeType());
                pilotEvent.setNodeId(pilotActivity.getEndNodeId());
                break;
            // Duty-level actions have no vehicle movement, so they return before anything is
            // logged or posted.
            case DUTY_START:
            case DUTY_ACCEPT:
            case DUTY_END:
                return;
        }
        log.info("Pushing {} event", pilotEvent.getEventType());
        String url = VEHICLE_BASE_URL + "/internal/pilotevents/one";
        // The call is asynchronous, so a failure at the vehicle service is not seen by this
        // method's caller.
        eventPushService.postEventAsync(url, pilotEvent, true);
    }

}
