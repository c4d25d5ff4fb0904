/*
 * Builds the one CommandExecutor bean that routes each event type to its handler. Every handler,
 * the shared fallback handler and the Quartz SchedulerFactoryBean arrive as lazy-injected fields.
 * getCommandExecutor puts the handlers into a map keyed by event class and the fallback handler
 * into a second map. It then passes both maps, the scheduler and JobDispatcher.class to
 * CommandAgent.init. Adding an event type means adding a field, a handler entry and, where wanted,
 * a fallback entry, all kept in step by hand.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import com.dortavik.prime.tracking.eda.DefaultEdaConfig;
import com.dortavik.prime.tracking.eda.framework.Event;
import com.dortavik.prime.tracking.eda.framework.FallbackHandler;
import com.dortavik.prime.tracking.eda.framework.Handler;
import com.dortavik.prime.tracking.eda.service.CommandAgent;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;
import com.dortavik.prime.tracking.pilot.common.service.ActivityEndEvent;
import com.dortavik.prime.tracking.pilot.common.service.AutoCheckInEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.DutyReportingEvent;
import com.dortavik.prime.tracking.pilot.common.service.DutyReportingEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.PilotAutoCheckInEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.dispatcher.JobDispatcher;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.ActivityDeleteEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.ActivityExtendUpdateEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.ActivityStartEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.AllocationChangeEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.BeatExtensionRecommendEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.DutyCreationEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.DutyEndEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.DutyNotAcceptedEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.DutyNotReportedEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.DutyStartEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.ExcessDryRunCreationEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.IncentiveEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.IvrEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.LeaveEndEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.LeaveStartEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.PayoutCashbookDebitCalculationEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.PilotInEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.PilotVehicleHoldEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.RestCompletionEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.TripConfirmationEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.VehicleArrivingEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.VehicleHoldEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.VehicleInAllocationWindowEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.VehicleInEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.ActivityDeleteEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.ActivityEndEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.ActivityExtendUpdateEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.ActivityStartEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.AllocationChangeEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.BeatExtensionRecommendEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.DutyCreationEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.DutyEndEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.DutyNotAcceptedEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.DutyNotReportedEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.DutyStartEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.ExcessDryRunCreationEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.IncentiveEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.IvrEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.LeaveEndEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.LeaveStartEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.PayoutCashbookDebitCalculationEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.PilotInEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.PilotVehicleHoldEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.RestCompletionEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.TripConfirmationEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.VehicleArrivingEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.VehicleHoldEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.VehicleInAllocationWindowEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.VehicleInEventHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.handler.fallback.DefaultEventFallbackHandler;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

/**
 * Pulls DefaultEdaConfig's bean definitions into any context that loads this class.
 */
@Import(DefaultEdaConfig.class)
@Configuration
public class EventDispatcherConfig {

  private static final Logger log = LoggerFactory.getLogger(EventDispatcherConfig.class);

  @Lazy @Autowired private DutyCreationEventHandler dutyCreationEventHandler;

  @Lazy @Autowired private DutyNotAcceptedEventHandler dutyNotAcceptedEventHandler;

  @Lazy @Autowired private DutyNotReportedEventHandler dutyNotReportedEventHandler;

  @Lazy @Autowired private DutyStartEventHandler dutyStartEventHandler;

  @Lazy @Autowired private DutyEndEventHandler dutyEndEventHandler;

  @Lazy @Autowired private VehicleHoldEventHandler vehicleHoldEventHandler;

  @Lazy @Autowired private PilotInEventHandler pilotInEventHandler;

  @Lazy @Autowired private VehicleInEventHandler vehicleInEventHandler;

  @Lazy @Autowired private TripConfirmationEventHandler tripConfirmationEventHandler;

  @Lazy @Autowired private LeaveStartEventHandler leaveStartEventHandler;

  @Lazy @Autowired private LeaveEndEventHandler leaveEndEventHandler;

  @Lazy @Autowired private IvrEventHandler ivrEventHandler;

  @Lazy @Autowired private VehicleArrivingEventHandler vehicleArrivingEventHandler;

  /**
   * Registered below under PilotAutoCheckInEvent, the one key whose class name does not follow its
   * handler's name.
   */
  @Lazy @Autowired private AutoCheckInEventHandler autoCheckInEventHandler;

  @Lazy @Autowired private ExcessDryRunCreationEventHandler excessDryRunCreationEventHandler;

  @Lazy @Autowired private ActivityEndEventHandler activityEndEventHandler;

  @Lazy @Autowired private ActivityDeleteEventHandler activityDeleteEventHandler;

  @Lazy @Autowired private ActivityStartEventHandler activityStartEventHandler;

  @Lazy @Autowired private IncentiveEventHandler incentiveEventHandler;

  @Lazy @Autowired private AllocationChangeEventHandler allocationChangeEventHandler;

  @Lazy @Autowired private RestCompletionEventHandler restCompletionEventHandler;

  /**
   * One proxy instance serves as the fallback for every key of the fallback map, so any state it
   * keeps is shared across those event types.
   */
  @Lazy @Autowired private DefaultEventFallbackHandler defaultEventFallbackHandler;

  /**
   * Quartz scheduler factory handed to CommandAgent.init along with JobDispatcher.class; like the
   * handlers, it is a lazy proxy until first called.
   */
  @Lazy @Autowired private SchedulerFactoryBean schedulerFactoryBean;
  
  @Lazy @Autowired private PayoutCashbookDebitCalculationEventHandler payoutCashbookDebitCalculationEventHandler;

  @Lazy @Autowired private BeatExtensionRecommendEventHandler beatExtensionRecommendEventHandler;

  @Lazy @Autowired private ActivityExtendUpdateEventHandler activityExtendUpdateEventHandler;

  @Lazy @Autowired private DutyReportingEventHandler dutyReportingEventHandler;

  @Lazy @Autowired private PilotVehicleHoldEventHandler pilotVehicleHoldEventHandler;

  @Lazy @Autowired private VehicleInAllocationWindowEventHandler vehicleInAllocationWindowEventHandler;

  /**
   * Spring calls this once for the singleton executor, and the field proxies are put into the maps
   * here. Each target handler is resolved only when the executor first calls it.
   */
  @Bean
  public CommandExecutor getCommandExecutor() {

    // The map type does not tie a key's event class to its handler's type parameter, so a
    // mismatched pair still compiles; each key must be paired with the handler for that exact
    // class. Keys are Class objects, so a second put for the same class silently replaces the
    // first, and a subclass of a listed event is a separate key.
    Map<Class<? extends Event>, Handler<? extends Event>> handlers = new HashMap<>();

    handlers.put(DutyCreationEvent.class, dutyCreationEventHandler);

    handlers.put(DutyNotAcceptedEvent.class, dutyNotAcceptedEventHandler);

    handlers.put(DutyNotReportedEvent.class, dutyNotReportedEventHandler);

    handlers.put(DutyStartEvent.class, dutyStartEventHandler);

    handlers.put(DutyEndEvent.class, dutyEndEventHandler);

    handlers.put(PilotInEvent.class, pilotInEventHandler);

    handlers.put(VehicleHoldEvent.class, vehicleHoldEventHandler);

    handlers.put(VehicleInEvent.class, vehicleInEventHandler);

    handlers.put(TripConfirmationEvent.class, tripConfirmationEventHandler);
    handlers.put(LeaveStartEvent.class, leaveStartEventHandler);
    handlers.put(LeaveEndEvent.class, leaveEndEventHandler);
    handlers.put(IvrEvent.class, ivrEventHandler);
    handlers.put(VehicleArrivingEvent.class, vehicleArrivingEventHandler);
    handlers.put(PilotAutoCheckInEvent.class, autoCheckInEventHandler);
    handlers.put(ExcessDryRunCreationEvent.class, excessDryRunCreationEventHandler);
    handlers.put(ActivityStartEvent.class, activityStartEventHandler);
    handlers.put(ActivityEndEvent.class, activityEndEventHandler);
    handlers.put(ActivityDeleteEvent.class, activityDeleteEventHandler);
    // AllocationChangeEvent gets a handler here but has no entry in the fallback map below.
    handlers.put(AllocationChangeEvent.class, allocationChangeEventHandler);
    handlers.put(RestCompletionEvent.class, restCompletionEventHandler);
    handlers.put(PayoutCashbookDebitCalculationEvent.class, payoutCashbookDebitCalculationEventHandler);
    handlers.put(IncentiveEvent.class, incentiveEventHandler);
    handlers.put(BeatExtensionRecommendEvent.class, beatExtensionRecommendEventHandler);
    handlers.put(ActivityExtendUpdateEvent.class, activityExtendUpdateEventHandler);
    // DutyReportingEvent and its handler both come from the common service package, not v2;
    // ActivityEndEvent and PilotAutoCheckInEvent are the other keys from outside v2.event.
    handlers.put(DutyReportingEvent.class, dutyReportingEventHandler);
    handlers.put(PilotVehicleHoldEvent.class, pilotVehicleHoldEventHandler);
    handlers.put(VehicleInAllocationWindowEvent.class, vehicleInAllocationWindowEventHandler);

    // Holds 26 entries: the handler map's 27 keys less AllocationChangeEvent, all pointing to the
    // same defaultEventFallbackHandler proxy.
    Map<Class<? extends Event>, FallbackHandler<? extends Event>> fallbackHandlers =
        new HashMap<>();

    fallbackHandlers.put(DutyCreationEvent.class, defaultEventFallbackHandler);

    fallbackHandlers.put(DutyNotAcceptedEvent.class, defaultEventFallbackHandler);

    fallbackHandlers.put(DutyNotReportedEvent.class, defaultEventFallbackHandler);

    fallbackHandlers.put(DutyStartEvent.class, defaultEventFallbackHandler);

    fallbackHandlers.put(DutyEndEvent.class, defaultEventFallbackHandler);

    fallbackHandlers.put(PilotInEvent.class, defaultEventFallbackHandler);

    fallbackHandlers.put(VehicleHoldEvent.class, defaultEventFallbackHandler);

    fallbackHandlers.put(VehicleInEvent.class, defaultEventFallbackHandler);
    fallbackHandlers.put(LeaveStartEvent.class, defaultEventFallbackHandler);
    fallbackHandlers.put(LeaveEndEvent.class, defaultEventFallbackHandler);
    fallbackHandlers.put(IvrEvent.class, defaultEventFallbackHandler);
    fallbackHandlers.put(VehicleArrivingEvent.class, defaultEventFallbackHandler);
    fallbackHandlers.put(TripConfirmationEvent.class, defaultEventFallbackHandler);
    fallbackHandlers.put(PilotAutoCheckInEvent.class, defaultEventFallbackHandler);
    fallbackHandlers.put(ExcessDryRunCreationEvent.class, defaultEventFallbackHandler);
    fallbackHandlers.put(ActivityStartEvent.class, defaultEventFallbackHandler);
    fallbackHandlers.put(ActivityEndEvent.class, defaultEventFallbackHandler);
    fallbackHandlers.put(ActivityDeleteEvent.class, defaultEventFallbackHandler);
    fallbackHandlers.put(RestCompletionEvent.class, defaultEventFallbackHandler);
    fallbackHandlers.put(PayoutCashbookDebitCalculationEvent.class, defaultEventFallbackHandler);
    fallbackHandlers.put(IncentiveEvent.class, defaultEventFallbackHandler);
    fallbackHandlers.put(BeatExtensionRecommendEvent.class, defaultEventFallbackHandler);
    fallbackHandlers.put(ActivityExtendUpdateEvent.class, defaultEventFallbackHandler);
    fallbackHandlers.put(DutyReportingEvent.class, defaultEventFallbackHandler);
    fallbackHandlers.put(PilotVehicleHoldEvent.class, defaultEventFallbackHandler);
    fallbackHandlers.put(VehicleInAllocationWindowEvent.class, defaultEventFallbackHandler);

    // Passes the scheduler, the handler map, an empty map in third position, the fallback map and
    // JobDispatcher.class. The returned executor is what other beans receive when they inject
    // CommandExecutor.
    return CommandAgent.init(
        schedulerFactoryBean, handlers, new HashMap<>(), fallbackHandlers, JobDispatcher.class);
  }
}
