package com.dortavik.prime.tracking.pilot.common.service.notification;

import com.dortavik.prime.tracking.pilot.common.dto.NotificationDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationImageUploadResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationReportDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationSummaryReportDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationTemplateDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationValueDto;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationType;
import com.dortavik.prime.tracking.pilot.common.exception.notification.DeviceNotFoundException;
import com.dortavik.prime.tracking.pilot.common.exception.notification.InvalidCronExpressionException;
import com.dortavik.prime.tracking.pilot.common.exception.notification.InvalidInputException;
import com.dortavik.prime.tracking.pilot.common.exception.notification.SQLSyntaxException;
import com.dortavik.prime.tracking.pilot.common.exception.notification.UnknownKeywordException;
import com.dortavik.prime.tracking.pilot.common.exception.notification.UnknownOperatorException;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.web.multipart.MultipartFile;

/**
 * Declares the notification workflow: saving drafts and scheduling them, uploading images, sending
 * test notifications to a device, building summary and per-trigger reports, and sending persistent
 * notifications to a single pilot. Building notification text from templates and bulk sends from
 * an Excel upload are declared as well. Scheduling can fail on unknown keywords, unknown
 * operators, SQL syntax or an invalid cron expression.
 */
public interface NotificationService {

    NotificationDto saveNotificationDraft(NotificationDto notificationDto) throws UnknownOperatorException, UnknownKeywordException, SQLSyntaxException;

    NotificationDto scheduleNotification(NotificationDto notificationDto) throws UnknownOperatorException, UnknownKeywordException, SQLSyntaxException, InvalidCronExpressionException;

    NotificationImageUploadResponseDto uploadNotificationImage(MultipartFile imageFile);

    /**
     * Targets a device by id and can fail with DeviceNotFoundException or URISyntaxException.
     */
    boolean sendTestNotification(String deviceId, NotificationTemplateDto notificationTemplateDto) throws URISyntaxException, DeviceNotFoundException;

    List<NotificationSummaryReportDto> getNotificationSummaryReport(String reportFilter, DateTime date);

    List<NotificationReportDto> getNotificationReport(Long notificationTriggerId);

    String getLandingUrl(NotificationType notificationType);

    /**
     * This overload takes title before body and carries a NotificationDetailsDto.
     */
    boolean sendPersistentNotificationToUser(Long pilotId, String title, String body, String imageUrl, DateTime scheduledTime,
                                             Long referenceId, String triggerUrl, Long senderUserId, NotificationDetailsDto detailsDto) throws UnknownOperatorException, UnknownKeywordException, SQLSyntaxException, InvalidCronExpressionException;

    /**
     * In this overload the order is body before title, the reverse of the other overload, and it
     * takes a value map plus separate landing and trigger URLs. Callers must match the order.
     */
    boolean sendPersistentNotificationToUser(Long pilotId, String body, String title, String imageUrl, DateTime scheduledTime,
                                             Long referenceId, String landingUrl, Long senderUserId, Map<String, NotificationValueDto> values, String triggerUrl) throws UnknownOperatorException, UnknownKeywordException, SQLSyntaxException, InvalidCronExpressionException;

    /**
     * Unlike the other persistent sends, this one does not declare SQLSyntaxException.
     */
    boolean sendCustomPersistentNotification(NotificationTemplateDto notificationTemplate, Long pilotId, DateTime scheduledTime, Long referenceId, String landingUrl, Long senderUserId) throws UnknownOperatorException, UnknownKeywordException, InvalidCronExpressionException;

    /**
     * Fills the template for the given notification type from templateValuesMap and returns the
     * body text for the pilot.
     */
    String getNotificationBodyFromTemplate(Long pilotId, PilotAppNotificationType notificationType, Map<String, String> templateValuesMap);

    /**
     * Takes the Excel file and sender id, returns a list of strings, and throws
     * InvalidInputException on bad input.
     */
    List<String> bulkNotificationUploadByExcel(MultipartFile excelFile, Long senderUserId) throws InvalidInputException;
}
