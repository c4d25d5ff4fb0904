/*
 * Scheduled-task handler registered under the bean name podTriggerHandler, which is the name the
 * pod trigger retry task refers to. Each call resends every pod trigger list in TASK_CREATED
 * status through PodTriggerService and returns an empty Response.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskHandler;
import com.dortavik.prime.billing.enums.PodTriggerStatus;
import com.dortavik.prime.billing.service.PodTriggerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("podTriggerHandler")
public class PodTriggerHandler implements ScheduleTaskHandler<Response> {

  private static final Logger log = LoggerFactory.getLogger(PodTriggerHandler.class);

  @Autowired
  private PodTriggerService podTriggerService;

  @Override
  public Response call() throws Exception {
    podTriggerService.sendTriggerWithStatus(PodTriggerStatus.TASK_CREATED);
    return new Response();
  }

}
