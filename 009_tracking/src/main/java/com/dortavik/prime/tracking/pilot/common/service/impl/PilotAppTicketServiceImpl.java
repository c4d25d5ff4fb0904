/*
 * Sends pilot-app push notifications when a support ticket changes state, then records the new
 * state on the ticket's chatbot row. Both public entry points end in
 * sendChatBotNotificationToPilotApp. The DTO variant routes by alert type, and the
 * conversation/pilot variant builds a CHATBOT alert with status CLOSED. The private method loads
 * the chatbot row by ticket id, reads the user and the metadata, picks a template, renders the
 * body and sends a persistent notification. Only a successful send writes the status back. The DTO
 * entry point logs and swallows every exception, while the other catches only PrimeException.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.converter.TicketMetaDataConverter;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppTicketUpdateDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationTemplateDto;
import com.dortavik.prime.tracking.pilot.common.enums.AlertState;
import com.dortavik.prime.tracking.pilot.common.enums.AlertType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.chatbot.ChatBotTagType;
import com.dortavik.prime.tracking.pilot.common.enums.chatbot.TicketStatus;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationAction;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.exception.notification.InvalidCronExpressionException;
import com.dortavik.prime.tracking.pilot.common.exception.notification.UnknownKeywordException;
import com.dortavik.prime.tracking.pilot.common.exception.notification.UnknownOperatorException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.chatbot.ChatBot;
import com.dortavik.prime.tracking.pilot.common.service.ChatBotService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppEWayBillService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppTicketingService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationService;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.DortavikDateUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotAppTicketServiceImpl implements PilotAppTicketingService {

    private static final Logger log = LoggerFactory.getLogger(PilotAppTicketServiceImpl.class);

    /**
     * The marker is string-concatenated into log messages rather than passed to the logger as a
     * Marker argument.
     */
    private static Marker marker = MarkerFactory.getMarker("PilotApp ticketing service");

    @Autowired
    PrimePropertyService primePropertyService;

    @Autowired
    NotificationService notificationService;

    @Autowired
    TicketMetaDataConverter ticketMetaDataConverter;

    @Autowired
    PilotAppEWayBillService pilotAppEWayBillService;

    @Autowired
    UserService userService;

    @Autowired
    ChatBotService chatBotService;

    @Override
    public void triggerNotificationToPilotApp(PilotAppTicketUpdateDto pilotAppTicketUpdateDto) {
        try {
            if (null == pilotAppTicketUpdateDto) {
                throw new PrimeException("Event getting null");
            }
            log.info("Trigger getting from ticket close {}", pilotAppTicketUpdateDto);
            switch (pilotAppTicketUpdateDto.getAlertType()) {
                case BREAKDOWN:
                case CHATBOT:
                case PUNCTURE:
                    sendChatBotNotificationToPilotApp(pilotAppTicketUpdateDto);
                    break;
                case INCORRECT_LOADING:
                    pilotAppEWayBillService.updateTicketAndSendNotification(
                            pilotAppTicketUpdateDto.getGeneratedTicketId());
                default:
                    break;
            }

        } catch (Exception e) {
            // This also catches the PrimeException thrown for a null DTO, so callers of this
            // overload never see a failure.
            log.info(marker + "Exception in pilotAppTicketUpdateDto {}", pilotAppTicketUpdateDto, e);

        }
    }

    @Override
    public void triggerNotificationToPilotApp(String conversationId, String pilotId) {
        try {
            sendChatBotNotificationToPilotApp(
                    PilotAppTicketUpdateDto.builder()
                            .generatedTicketId(conversationId)
                            .alertType(AlertType.CHATBOT)
                            .alertStatus(AlertState.CLOSED.name())
                            .userId(pilotId)
                            .build());
        } catch (PrimeException e) {
            log.info(marker + "Exception in close ticket conversationId {}, pilotId{} ",
                    conversationId, pilotId, e);
        }
    }

    /**
     * The work is ordered: load the chatbot row, load the user, parse the metadata, choose the
     * template, build the body, send, and then persist. Each step needs the values from the steps
     * before it.
     */
    private void sendChatBotNotificationToPilotApp(
            PilotAppTicketUpdateDto pilotAppTicketUpdateDto)
            throws PrimeException {
        // generatedTicketId must parse as a long. It is looked up as a conversation id under the
        // TICKET tag.
        ChatBot chatBot = chatBotService
                .findByConversationId(Long.valueOf(pilotAppTicketUpdateDto.getGeneratedTicketId()),
                        ChatBotTagType.TICKET);
        User user = userService.findByIdAndIsActive(chatBot.getUserId());

        // This parsed map is reused later: after a successful send it receives ticketStatus and is
        // serialized back onto the same chatbot row.
        Map<String, String> metaData = ticketMetaDataConverter
                .parseStringToMap(chatBot.getMetadata());
        if (null == metaData) {
            throw new PrimeException("MetaData getting null");
        }
        String conversationId = metaData.get("conversationId");
        String createdTimeStamp = metaData.get("createdTimeStamp");
        String ticketTitle = metaData.get("title");

        // The "title" key is read twice, but only this copy is null-checked. Both copies hold the
        // same value and are used as the push title and the ticket title.
        String notificationTitle = metaData.get("title");
        if (null == notificationTitle) {
            throw new PrimeException("Title getting null");
        }

        PilotAppNotificationType pilotAppNotificationType;
        // Only BREAKDOWN and PUNCTURE map their status to a template, for example PUNCTURE with
        // "REJECTED" gives PILOT_BREAKDOWN_REJECTED. A status outside the three cases leaves the
        // type null, and the DTO's own message becomes the body. Every other alert type uses
        // PILOT_CHAT_BOT_CLOSE whatever its status.
        if (pilotAppTicketUpdateDto.getAlertType() == AlertType.BREAKDOWN
                || pilotAppTicketUpdateDto.getAlertType() == AlertType.PUNCTURE) {
            switch (pilotAppTicketUpdateDto.getAlertStatus()) {
                case "CLOSED":
                    pilotAppNotificationType = PilotAppNotificationType.PILOT_BREAKDOWN_CLOSED;
                    break;
                case "REJECTED":
                    pilotAppNotificationType = PilotAppNotificationType.PILOT_BREAKDOWN_REJECTED;
                    break;
                case "IN_PROGRESS":
                    pilotAppNotificationType = PilotAppNotificationType.PILOT_BREAKDOWN_IN_PROGRESS;
                    break;
                default:
                    pilotAppNotificationType = null;
            }
        } else {
            pilotAppNotificationType = PilotAppNotificationType.PILOT_CHAT_BOT_CLOSE;
        }
        // Template parameters: a missing first name becomes an empty string. The date is the
        // chatbot row's creation time, formatted as abbreviated month, day, year, the word "at",
        // and 24-hour time.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("pilotFirstName", user.getFirstName() != null ? user.getFirstName() : "");
        parameters.put("title", notificationTitle);
        parameters.put("date", DortavikDateUtil
                .getFormattedDateTime(chatBot.getCreatedTimestamp(), "MMM dd yyyy 'at' HH:mm"));

        String notificationBody;
        if (pilotAppNotificationType != null) {
            notificationBody = notificationService
                    .getNotificationBodyFromTemplate(user.getId(), pilotAppNotificationType,
                            parameters);

        } else {
            notificationBody = pilotAppTicketUpdateDto.getMessage();
        }
        try {
            // The campaign name is always PILOT_CHAT_BOT_CLOSE, even for breakdown and puncture
            // alerts.
            NotificationTemplateDto notificationTemplateDto = NotificationTemplateDto.builder()
                    .notificationAction(NotificationAction.CHATBOT)
                    .notificationType(NotificationType.CHATBOT)
                    .webpageUrl(null)
                    .notificationTitle(notificationTitle)
                    .notificationContent(notificationBody)
                    .campaignName(PilotAppNotificationType.PILOT_CHAT_BOT_CLOSE.name())
                    .conversationId(conversationId)
                    .metadata(chatBot.getMetadata())
                    .createTimeStamp(createdTimeStamp)
                    .ticketTitle(ticketTitle)
                    .createdBy(chatBot.getUserId()).lastUpdatedBy(chatBot.getUserId())
                    .build();
            boolean result = notificationService.sendCustomPersistentNotification(
                    notificationTemplateDto, user.getId(), null, user.getId(),
                    user.getFirstName(), null);
            // A false result from the send leaves the chatbot row untouched, so metadata and
            // ticket status change only after the pilot was notified.
            if (result) {
                metaData.put("ticketStatus", pilotAppTicketUpdateDto.getAlertStatus());
                chatBot.setMetadata(ticketMetaDataConverter.parseMapToString(metaData));
                chatBot.setTicketStatus(pilotAppTicketUpdateDto.getAlertStatus());
                // The closure time is recorded in epoch milliseconds and only when the status
                // equals the CLOSED value. Other statuses keep any earlier closure time.
                if (TicketStatus.CLOSED.getValue().equals(pilotAppTicketUpdateDto.getAlertStatus())) {
                    chatBot.setClosureTimestamp(System.currentTimeMillis());
                }
                chatBotService.save(chatBot);
                log.info(marker + " : ticket update notification send with pilotAppTicketUpdateDto{}",
                        pilotAppTicketUpdateDto);
            }
        } catch (UnknownOperatorException | UnknownKeywordException e) {
            log.error(marker + "UnknownOperatorException in closing ticket ", e);

        } catch (InvalidCronExpressionException e) {
            log.error(marker + "InvalidCronExpressionException in closing ticket", e);

        }

    }
}
