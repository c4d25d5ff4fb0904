/*
 * Starts a Spring annotation-based application context from PilotTrackingCommonConfig when run as
 * a program.
 */
package com.dortavik.prime.tracking.pilot.common.app;

import com.dortavik.prime.tracking.pilot.common.config.PilotTrackingCommonConfig;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class AppConfig {
  public static void main(final String[] args) {
    // This constructor registers the configuration class and refreshes the context, so its beans
    // are created here.
    new AnnotationConfigApplicationContext(PilotTrackingCommonConfig.class);
  }
}
