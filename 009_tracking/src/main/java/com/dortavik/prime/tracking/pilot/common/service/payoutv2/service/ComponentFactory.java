/*
 * Holds one calculator per payout category in a static list and returns the one whose getCategory
 * equals a requested CategoryDto. Spring creates the bean and runs init after injection, which
 * registers every calculator; register drops null entries and later duplicates of a category. The
 * list is static, so an instance from getInstance, built with new and never initialised by Spring,
 * still sees what the Spring bean registered, but only once that bean's init has run.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class ComponentFactory {

    private static final Logger log = LoggerFactory.getLogger(ComponentFactory.class);

    /**
     * Built lazily by getInstance and separate from the Spring-managed bean.
     */
    private static ComponentFactory instance = null;
    /**
     * Shared by all instances and filled only through register.
     */
    private static List<ComponentComputationService> componentComputationServices = null;

    @Autowired
    private PayoutTransactionService transactionService;

    @PostConstruct
    public void init() {


        register(new ArrearsBasePayComputationService());
        register(new ArrearsCityAllowanceComputationService());
        register(new ArrearsHiringComputationService());
        register(new ArrearsFestivalBonusComputationService());
        register(new ArrearsCovidBonusComputationService());
        register(new ArrearsWeekendBonusComputationService());
        register(new ArrearsUnsComputationService());
        register(new ArrearsBeatExtensionComputationService());
        register(new ArrearsTotalDistanceComputationService());
        register(new ArrearsDoubleDriverComputationService());
        register(new ArrearsDutyBeforeRestComputationService());
        register(new ArrearsTatAdherenceComputationService());
        register(new ArrearsOnTimeDutyReportingComputationService());
        register(new ArrearsNightDutyComputationService());
        register(new ArrearsMileageAdherenceComputationService());
        register(new ArrearsRestHourComputationService());
        register(new ArrearsDutyHourComputationService());
        register(new ArrearsCashbookManualComputationService());
        register(new ArrearsPayDaysComputationService());
        register(new ArrearsPayRateComponentComputationService());
        register(new ArrearsPenaltyComputationService());
        register(new DeductionCashbookComputationService());
        register(new ArrearsCarryForwardService());
        register(new DeductionPayDaysComputationService());
        register(new DeductionPayRateComputationService());
        register(new DeductionPenaltyComputationService());
        register(new DeductionAdjPswtComputationService());
        register(new DeductionCashbookManualComputationService());
        register(new DeductionOverflowComputationService());

        register(new ArrearsDutyBonusComputationService());
        register(new ArrearsDortavikPilotBonusComputationService());
        register(new ArrearsFestivalDhamakaComputationService());
        register(new ArrearsPerformanceBonusComputationService());

        register(new DeductionDutyBonusComputationService());
        register(new DeductionDortavikPilotBonusComputationService());
        register(new DeductionFestivalDhamakaComputationService());
        register(new DeductionPerformanceBonusComputationService());

        register(new ArrearsSectionHardshipComputationService());
        register(new ArrearsSectionBonusComputationService());
        register(new ArrearsDutyHardshipComputationService());
        register(new ArrearsPerDayHardshipComputationService());
        register(new ArrearsCwhBonusComputationService());
        register(new DeductionLateReportingComputationService());
        register(new DeductionVehicleDenialComputationService());
        register(new DeductionNotReportedComputationService());
        register(new ArrearsTyreBonusComputationService());
        // Field injection completes before @PostConstruct runs, so transactionService is already
        // set when it is passed here.
        register(new DeductionSecurityDepositComputationService(transactionService));
    }

    public static ComponentFactory getInstance() {
        if (null != instance) {
            return instance;
        }
        // The lock and the second null check stop concurrent first callers from each creating an
        // instance.
        synchronized (ComponentFactory.class) {
            if (null == instance) {
                instance = new ComponentFactory();
            }
        }
        return instance;
    }

    private static List<ComponentComputationService> getComponentComputationServices() {
        // The list is created when it is null or still empty, so the first register call allocates
        // it.
        if (CollectionUtils.isEmpty(componentComputationServices)) {
            componentComputationServices = new ArrayList<>();
        }
        return componentComputationServices;
    }


    public static void main(String[] args) {
    }

    private void register(ComponentComputationService componentComputationService) {
        // Categories are compared with equals, so a second service for the same category is logged
        // and ignored while the first one stays registered.
        if (componentComputationService == null
                || getComponentComputationServices().stream().anyMatch(c -> c.getCategory().equals(componentComputationService.getCategory()))) {
            log.error("Failed to register computation service for component {}",
                    componentComputationService == null ? "" : componentComputationService.getCategory());
            return;
        }
        getComponentComputationServices().add(componentComputationService);
        log.info("Registered computation service {}", componentComputationService.getCategory());
    }

    public ComponentComputationService get(CategoryDto categoryDto) {
        // Because register keeps categories unique, at most one service can match.
        ComponentComputationService ccs = getComponentComputationServices().stream()
                .filter(c -> c.getCategory().equals(categoryDto)).findAny().orElse(null);
        // An unknown category is logged and null is returned, so callers must check for null.
        if (ccs == null) {
            log.error("Category service not defined {}", categoryDto);
        }
        return ccs;
    }


}
