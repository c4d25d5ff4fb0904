/*
 * Maps each MetricName to the injected bean that computes that KPI, so callers can use any KPI
 * through the shared PseScorecardAbstractModelService interface. Thirteen KPI interfaces are
 * field-injected by Spring and handed out unchanged by getService.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard;

import com.dortavik.prime.tracking.pilot.common.enums.scorecard.MetricName;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PseScorecardServiceFactory {

  /**
   * Field injection with the default required setting, so context startup fails if no matching
   * bean exists.
   */
  @Autowired
  PitstopWaitingComplianceService pitstopWaitingComplianceService;
  @Autowired
  AveragePitstopWaitingService averagePitstopWaitingService;
  @Autowired
  PlacementAsssuranceService placementAsssuranceService;
  @Autowired
  AutoAllocationAdheranceService autoAllocationAdheranceService;
  @Autowired
  TicketActionTimeService ticketActionTimeService;
  @Autowired
  CashbookDeviationService cashbookDeviationService;
  @Autowired
  RouteSequenceViolationService routeSequenceViolationService;
  @Autowired
  DetentionService detentionService;
  @Autowired
  PilotHomeReturnTimeService homeReturnTimeService;
  @Autowired
  PilotUtilizationService pilotUtilizationService;
  @Autowired
  PodApprovalService podApprovalService;
  @Autowired
  UnsService unsService;

  @Autowired
  PilotSatisfactionService pilotSatisfactionService;


  /**
   * Returns one of the thirteen fields; no bean is created per call.
   */
  public PseScorecardAbstractModelService getService(MetricName metricName) {
    // A null metricName throws NullPointerException here, before any case is reached.
    switch (metricName) {
      case PSWT_COMPLIANCE:
        return pitstopWaitingComplianceService;
      case AVERAGE_PSWT:
        return averagePitstopWaitingService;
      case PLACEMENT_ASSURANCE:
        return placementAsssuranceService;
      case AUTO_ALLOCATION_COMPLIANCE:
        return autoAllocationAdheranceService;
      case TICKET_ACTION_TIME:
        return ticketActionTimeService;
      case CASHBOOK_DEVIATION:
        return cashbookDeviationService;
      case ROUTE_SEQUENCE_VIOLATION:
        return routeSequenceViolationService;
      case DETENTION:
        return detentionService;
      case PILOT_RETURN_TIME:
        return homeReturnTimeService;
      case PILOT_UTILIZATION:
        return pilotUtilizationService;
      case POD_APPROVAL:
        return podApprovalService;
      case UNS:
        return unsService;
      case PILOT_SATISFACTION_SCORE:
        return pilotSatisfactionService;
      default:
        // unmapped metrics fall back to PSWT compliance
        return pitstopWaitingComplianceService;
    }
  }

}
