/*
 * Around advice for @ParamLoggable methods that logs the target class, method name, arguments and
 * result after the call, without timing.
 */
package com.dortavik.prime.tracking.pilot.common.aspect;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class ParamLogger {

  private static final Logger log = LoggerFactory.getLogger(ParamLogger.class);

  @Around("execution(* *(..)) && @annotation(com.dortavik.prime.tracking.pilot.common.annotations"
      + ".ParamLoggable)")
  public Object around(final ProceedingJoinPoint point) throws Throwable {
    // Logging follows proceed, so a call that throws is not logged and its exception passes
    // through unchanged.
    final Object result = point.proceed();
    log.info("[{}] {}({}): {}", point.getTarget().getClass().getCanonicalName(),
        ((MethodSignature) point.getSignature()).getMethod().getName(), point.getArgs(), result);
    return result;
  }
}
