package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service;

public interface ErpCacheService {
}
