/*
 * Around advice for @Loggable methods that times the call with a StopWatch and logs, at info
 * level, the target class, method name, arguments, result and elapsed milliseconds.
 */
package com.dortavik.prime.tracking.pilot.common.aspect;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

@Aspect
@Component
public class MethodLogger {

  private static final Logger log = LoggerFactory.getLogger(MethodLogger.class);

  @Around("execution(* *(..)) && @annotation(com.dortavik.prime.tracking.pilot.common.annotations"
      + ".Loggable)")
  public Object around(final ProceedingJoinPoint point) throws Throwable {
    StopWatch stopwatch = new StopWatch();
    stopwatch.start();
    // If the method throws, the exception propagates and nothing is logged, because stopping the
    // watch and logging come after proceed.
    final Object result = point.proceed();
    stopwatch.stop();
    log.info("[{}] {}({}): {} in {} ms", point.getTarget().getClass().getCanonicalName(),
        ((MethodSignature) point.getSignature()).getMethod().getName(), point.getArgs(), result,
        stopwatch.getTotalTimeMillis());
    return result;
  }

}
