/*
 * Loads the event keyword mappings for the pilot user type and indexes them by keyword, then
 * derives a keyword-to-field map from such an index. The two methods are meant to be chained: the
 * map returned by getAllEventKeywordMapping is the input of getAllEventKeywordFieldMapping. Both
 * log their result and return an empty map rather than null when there is nothing to map.
 */
package com.dortavik.prime.tracking.pilot.common.service.notification.impl;

import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationGroupType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationEventsKeywordMapping;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.notification.NotificationEventKeywordMappingRepository;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationEventKeywordMappingService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NotificationEventKeywordMappingServiceImpl implements NotificationEventKeywordMappingService {

  private static final Logger log = LoggerFactory.getLogger(NotificationEventKeywordMappingServiceImpl.class);

  @Autowired
  NotificationEventKeywordMappingRepository notificationEventKeywordMappingRepository;

  @Override
  public HashMap<String, NotificationEventsKeywordMapping> getAllEventKeywordMapping() {

    List<NotificationEventsKeywordMapping> eventKeywordMappingList = notificationEventKeywordMappingRepository
      .findByEventUserType(NotificationGroupType.PILOT);

    HashMap<String, NotificationEventsKeywordMapping> keywordMappingHashMap = new HashMap<>();
    // A null list from the repository leaves the map empty; when two mappings share a keyword, the
    // one later in the list replaces the earlier, so each keyword appears once.
    if (eventKeywordMappingList != null) {
      for (NotificationEventsKeywordMapping keywordMapping : eventKeywordMappingList) {
        keywordMappingHashMap.put(keywordMapping.getKeyword(), keywordMapping);
      }
    }
    log.info(keywordMappingHashMap.toString());
    return keywordMappingHashMap;
  }

  @Override
  public HashMap<String, String> getAllEventKeywordFieldMapping(
      HashMap<String, NotificationEventsKeywordMapping> eventKeywordMap) {
    HashMap<String, String> keywordFieldMap = new HashMap<>();
    if (eventKeywordMap != null) {
      for (Map.Entry<String, NotificationEventsKeywordMapping> keywordMapping : eventKeywordMap
          .entrySet()) {
        // Keys are copied unchanged, so the result holds exactly the keywords of the input map,
        // each paired with its mapping's field map.
        keywordFieldMap.put(keywordMapping.getKey(), keywordMapping.getValue().getFieldMap());
      }
    }
    log.info(keywordFieldMap.toString());
    return keywordFieldMap;
  }
}
