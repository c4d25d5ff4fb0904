/*
 * Declares loading all notification event keyword mappings keyed by string, and deriving a
 * string-to-string field map from such a mapping.
 */
package com.dortavik.prime.tracking.pilot.common.service.notification;

import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationEventsKeywordMapping;

import java.util.HashMap;

public interface NotificationEventKeywordMappingService {
    HashMap<String, NotificationEventsKeywordMapping> getAllEventKeywordMapping();

    HashMap<String, String> getAllEventKeywordFieldMapping(HashMap<String, NotificationEventsKeywordMapping> eventKeywordMapping);
}
