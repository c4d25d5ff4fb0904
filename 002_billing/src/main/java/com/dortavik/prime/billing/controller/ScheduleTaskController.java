/*
 * Creates a schedule task for the tripDocumentsExtractionHandler through ScheduleTaskService,
 * filling in fixed values before the task is saved.
 */
package com.dortavik.prime.billing.controller;

import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskService;

import io.swagger.annotations.ApiImplicitParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/scheduletasks")
public class ScheduleTaskController {

  private static final String AUTHORIZATION_KEY = "Authorization";

  @Autowired
  private ScheduleTaskService scheduleTaskService;

  @RequestMapping(value = "", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
          dataType = "string", paramType = "header")
  public ScheduleTask createTask(@RequestParam(required = false) ScheduleTask scheduleTask) {
    // The parameter is optional, so a missing value starts from a fresh ScheduleTask. In both
    // cases the fields set below overwrite whatever the task held.
    if (scheduleTask == null) {
      scheduleTask = new ScheduleTask();
    }
    scheduleTask.setHandlerClass("tripDocumentsExtractionHandler");
    scheduleTask.setCreatedTimestamp(System.currentTimeMillis());
    scheduleTask.setEmailTriggered(Boolean.FALSE);
    scheduleTask.setExecutionDelayMillis(0L);
    // The handler, creation timestamp, email flag, zero delay and fixed sample payload are set on
    // every call, so callers cannot choose them. The task returned by create is sent back to the
    // caller.
    scheduleTask.setPayload("{\"Sample\":\"Sample payload\"}");
    return scheduleTaskService.create(scheduleTask);
  }
}
