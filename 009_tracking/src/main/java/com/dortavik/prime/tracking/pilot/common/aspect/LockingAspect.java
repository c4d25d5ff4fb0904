/*
 * Wraps any method carrying @Locks so that it runs only while it holds every listed Hazelcast
 * lock. For each entry, the key expression is evaluated over the call's arguments, sanitized and
 * prefixed with the namespace. The lock is then acquired with a bounded wait and a lease that
 * expires on its own. Acquired locks are gathered in one list, which both the failure branch and
 * the finally block release.
 */
package com.dortavik.prime.tracking.pilot.common.aspect;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.exception.LockingException;
import com.dortavik.prime.tracking.pilot.common.util.Expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Aspect
@Order(1)
public class LockingAspect {

  private static final Logger log = LoggerFactory.getLogger(LockingAspect.class);
  private static final String NAMESPACE_KEY_SEPARATOR = "/";
  private static final long DEFAULT_TIMEOUT_SECONDS = 15L;
  private static final long DEFAULT_LEASE_TIME_SECONDS = 20L;

  @Autowired
  private HazelcastInstance hazelcastInstance;

  @Around("execution(* *(..)) && @annotation(locksAnnotation)")
  public Object executeAfterLock(ProceedingJoinPoint pjp, Locks locksAnnotation)
      throws Throwable {

    log.debug("Trying lock in aspect");
    // Key expressions see the method's argument array under the name args.
    Map<String, Object> contextParams = new HashMap<String, Object>(1);
    contextParams.put("args", pjp.getArgs());

    int numLocks = locksAnnotation.value().length;
    List<ILock> locksTaken = new ArrayList<>();

    try {
      for (Lock lockAnnotation : locksAnnotation.value()) {

        log.debug("This is my value {}", lockAnnotation);
        Object lockKeyObj = Expression.compile(lockAnnotation.key()).evaluate(contextParams);
        // A key that evaluates to null aborts before this entry is tried; locks already taken are
        // released by the finally block.
        if (lockKeyObj == null) {
          throw new LockingException("Failed to evaluate lock expression");
        }
        String originalLockKey = lockKeyObj.toString();
        String key = originalLockKey.replaceAll("[^a-zA-Z0-9_]", "_"); //replace invalid char by _
        if (!key.equals(originalLockKey)) { //if replacement done
          log.debug("Modified lockKey to: {} from: {}", key, originalLockKey);
        }
        // Characters other than letters, digits and underscore were turned into underscores above,
        // so a key value of a-b becomes a_b, placed after the namespace and a slash.
        String lockKey = prepareLockKey(lockAnnotation.ns(), key);
        ILock lock = hazelcastInstance.getLock(lockKey);

        long timeout = lockAnnotation.timeoutInSeconds();
        // Long.MIN_VALUE is the annotation default and marks an unset wait; the lease below works
        // the same way.
        if (timeout == Long.MIN_VALUE) {
          timeout = DEFAULT_TIMEOUT_SECONDS;
        }
        long leaseTime = lockAnnotation.leaseTimeInSeconds();
        if (leaseTime == Long.MIN_VALUE) {
          leaseTime = DEFAULT_LEASE_TIME_SECONDS;
        }
        log.debug("Acquiring lock on key: {} with timeout: {} sec", lockKey, timeout);
        long start = System.currentTimeMillis();
        // Waits up to timeout for the lock, and once it is held Hazelcast frees it after leaseTime
        // even without an unlock. A failed attempt is not recorded, and the loop still tries the
        // remaining locks.
        if (lock.tryLock(timeout, TimeUnit.SECONDS, leaseTime, TimeUnit.SECONDS)) {
          long end = System.currentTimeMillis();
          log.debug("Lock acquired on key: {} in {} millis", lockKey, end - start);
          locksTaken.add(lock);
        }
      }
      // The count exposes any failed tryLock; for example, three annotations with one timeout
      // leave two locks held, and those are released before the exception.
      if (locksTaken.size() != numLocks) {
        log.warn("Failed to obtain all locks for request");
        // Release the locks that were taken
        unlock(locksTaken);
        locksTaken.clear();
        throw new LockingException("Failed to obtain all locks.");
      } else {
        return pjp.proceed();
      }
    } finally {
      // Runs on success, on exception and after the failure branch above, which empties the list
      // so no lock is unlocked twice.
      unlock(locksTaken);
    }
  }

  /**
   * Releases each lock on its own, so one failing unlock does not stop the rest.
   */
  private void unlock(List<ILock> locksTaken) {
    for (ILock lock : locksTaken) {
      try {
        lock.unlock();
        log.debug("Released lock on path {}", lock.getName());
      } catch (Exception e) {
        log.warn("Failed to release lock due to different owner");
      }
    }
  }

  private String prepareLockKey(LockNamespace lockNamespace, String key) {

    return lockNamespace + NAMESPACE_KEY_SEPARATOR + key;
  }
}
