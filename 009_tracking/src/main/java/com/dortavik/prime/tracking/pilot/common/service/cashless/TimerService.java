package com.dortavik.prime.tracking.pilot.common.service.cashless;

public interface TimerService {
}
