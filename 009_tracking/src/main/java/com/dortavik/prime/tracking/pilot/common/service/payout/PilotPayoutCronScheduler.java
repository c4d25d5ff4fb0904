/*
 * A Spring @Service bean with no fields or methods, registered but currently doing nothing.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import org.springframework.stereotype.Service;

@Service
public class PilotPayoutCronScheduler {
}
