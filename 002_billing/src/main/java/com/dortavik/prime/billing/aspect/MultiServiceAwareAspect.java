/*
 * Intercepts Spring Data repository calls and hands each one to a shared config bean, which
 * produces the result the caller receives.
 */
package com.dortavik.prime.billing.aspect;

import com.dortavik.prime.billing.config.ServiceAwareConfig;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class MultiServiceAwareAspect {

  @Autowired
  private ServiceAwareConfig serviceAwareConfig;

  /**
   * Matches public methods on any Repository subtype whose return type is not void, so void
   * repository methods bypass this advice.
   */
  @Pointcut("execution(public !void org.springframework.data.repository.Repository+.*(..))")
  public void inDataLayer() {
  }

  /*
      Routes every public non-void method of org.springframework.data.repository.Repository
      implementations through the service aware config.
  */
  @Around(value = "com.dortavik.prime.billing.aspect.MultiServiceAwareAspect.inDataLayer()")
  public Object around(final ProceedingJoinPoint point) throws Throwable {
    // The config's return value goes back to the caller unchanged, and the repository method runs
    // only if the config calls proceed on the join point.
    return serviceAwareConfig.execute(point);
  }
}
