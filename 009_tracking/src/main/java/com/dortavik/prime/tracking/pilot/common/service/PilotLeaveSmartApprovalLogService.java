package com.dortavik.prime.tracking.pilot.common.service;

public interface PilotLeaveSmartApprovalLogService {
}
