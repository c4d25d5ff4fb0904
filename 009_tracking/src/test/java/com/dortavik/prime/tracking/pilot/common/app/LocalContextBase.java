package com.dortavik.prime.tracking.pilot.common.app;

import com.dortavik.prime.tracking.pilot.common.config.PilotTrackingCommonConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import standins.tracking.TrackingHosts;

/**
 * Base of the tests that run jobs on the context AppConfig builds (profile `local`): starts the
 * stand-ins of TrackingHosts and the context once per test class, against this machine's MariaDB
 * (database `dortavik`) and Redis. Each class runs in a JVM of its own (009's surefire settings).
 */
public abstract class LocalContextBase {

  protected static TrackingHosts hosts;
  protected static AnnotationConfigApplicationContext context;

  @BeforeClass
  public static void startContext() throws Exception {
    System.setProperty("spring.profiles.active", "local");
    hosts = TrackingHosts.start();
    context = new AnnotationConfigApplicationContext(PilotTrackingCommonConfig.class);
  }

  @AfterClass
  public static void stopContext() {
    if (null != context) {
      context.close();
    }
    if (null != hosts) {
      hosts.close();
    }
  }
}
