/*
 * Declares loading all notification group keyword mappings keyed by string, and deriving a
 * string-to-string field map from them.
 */
package com.dortavik.prime.tracking.pilot.common.service.notification;

import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationGroupKeywordMapping;

import java.util.HashMap;

public interface NotificationGroupKeywordMappingService {
    HashMap<String, NotificationGroupKeywordMapping> getAllGroupKeywordMapping();

    HashMap<String, String> getAllGroupKeywordFieldMapping(HashMap<String, NotificationGroupKeywordMapping> groupKeywordMapping);
}
