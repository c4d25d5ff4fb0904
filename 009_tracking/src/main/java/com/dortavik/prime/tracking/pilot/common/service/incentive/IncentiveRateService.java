package com.dortavik.prime.tracking.pilot.common.service.incentive;

public interface IncentiveRateService {
}
