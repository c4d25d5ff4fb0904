/*
 * Receives VehicleInAllocationWindowEvent from the event framework through the Handler interface
 * and passes each event unchanged to VehicleTrackingService, which holds all the handling, with
 * Spring injecting that service into the field.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.handler;

import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.VehicleTrackingService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.VehicleInAllocationWindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VehicleInAllocationWindowEventHandler implements Handler<VehicleInAllocationWindowEvent> {

  private static final Logger log = LoggerFactory.getLogger(VehicleInAllocationWindowEventHandler.class);

  @Autowired
  private VehicleTrackingService vehicleTrackingService;

  @Override
  public void onEvent(VehicleInAllocationWindowEvent event) {
    // Exceptions from the service are not caught here and reach whatever calls onEvent.
    vehicleTrackingService.handleEvent(event);
  }
}
