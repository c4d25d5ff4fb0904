/*
 * Loads the keyword mappings defined for the pilot group type and indexes them by keyword, then
 * turns such an index into a keyword-to-field map. The map from getAllGroupKeywordMapping is the
 * expected input of getAllGroupKeywordFieldMapping, and both return an empty map, not null, when
 * given nothing.
 */
package com.dortavik.prime.tracking.pilot.common.service.notification.impl;

import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationGroupType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationGroupKeywordMapping;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.notification.NotificationGroupKeywordMappingRepository;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationGroupKeywordMappingService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NotificationGroupKeywordMappingServiceImpl implements
        NotificationGroupKeywordMappingService {

    private static final Logger log = LoggerFactory.getLogger(NotificationGroupKeywordMappingServiceImpl.class);

    @Autowired
    NotificationGroupKeywordMappingRepository notificationGroupKeywordMappingRepository;


    @Override
    public HashMap<String, NotificationGroupKeywordMapping> getAllGroupKeywordMapping(){

        List<NotificationGroupKeywordMapping> groupKeywordMappingList = notificationGroupKeywordMappingRepository
                .findByGroupType(NotificationGroupType.PILOT);

        HashMap <String,NotificationGroupKeywordMapping>    keywordMappingHashMap = new HashMap<>();
        // A null repository result leaves the map empty; if two mappings share a keyword, the one
        // later in the list wins, so duplicates collapse into one entry.
        if(groupKeywordMappingList!=null)
        {
            for (NotificationGroupKeywordMapping keywordMapping : groupKeywordMappingList){
                keywordMappingHashMap.put(keywordMapping.getKeyword(),keywordMapping);
            }
        }
        return keywordMappingHashMap;
    }

    @Override
    public HashMap<String, String> getAllGroupKeywordFieldMapping(HashMap<String, NotificationGroupKeywordMapping> groupKeywordMap) {
        HashMap <String,String>  keywordFieldMap = new HashMap<>();
        if(groupKeywordMap!=null)
        {
            for (Map.Entry<String,NotificationGroupKeywordMapping> keywordMapping : groupKeywordMap.entrySet()){
                // Keys are copied unchanged, so the result holds the same keywords as the input,
                // each paired with its mapping's field map.
                keywordFieldMap.put(keywordMapping.getKey(),keywordMapping.getValue().getFieldMap());
            }
        }
        return keywordFieldMap;
    }
}
