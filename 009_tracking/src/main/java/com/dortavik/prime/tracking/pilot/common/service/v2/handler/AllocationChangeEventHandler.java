/*
 * Reacts to allocation-change events by passing only the event's vntId to the expense-accountable
 * pilot service, running as the system user.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.handler;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.service.cashless.ExpenseAccountablePilotService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.AllocationChangeEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AllocationChangeEventHandler implements Handler<AllocationChangeEvent> {

  @Autowired
  private ExpenseAccountablePilotService expenseAccountablePilotService;

  @Override
  @Locks(@Lock(ns = LockNamespace.ALLOCATION_CHANGE_EVENT, key = "#{#args[0].vntId}"))
  public void onEvent(AllocationChangeEvent event) {
    UserContext.setSystemUser();
    // The rest of the event is dropped, and the service works from the id alone.
    expenseAccountablePilotService.handleAllocationChangeEvent(event.getVntId());
  }
}
