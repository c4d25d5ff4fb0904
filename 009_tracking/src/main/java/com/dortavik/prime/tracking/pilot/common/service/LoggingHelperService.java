/*
 * Spring service that turns any object into JSON through the injected Jackson ObjectMapper, and
 * writes strings to an info-level log.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LoggingHelperService {

    private static final Logger log = LoggerFactory.getLogger(LoggingHelperService.class);

    @Autowired
    private ObjectMapper objectMapper;

    public String getJson(Object obj) {
        String json;
        try {
            json = objectMapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            // A JsonProcessingException yields its message in place of JSON, so that failure never
            // reaches the caller.
            json = e.getMessage();
        }
        return json;
    }

    /**
     * Static, so callers need no instance.
     */
    public static void printToLog(String body) {
        log.info(body);
    }
}
