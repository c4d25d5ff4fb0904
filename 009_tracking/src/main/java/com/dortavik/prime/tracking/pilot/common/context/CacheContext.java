/*
 * Keeps a sorted set of string keys for each thread. current() creates that thread's instance on
 * first use and setKey adds non-null keys to it. clear() drops the instance, so a reused thread
 * starts the next unit of work with no keys left over from the last one.
 */
package com.dortavik.prime.tracking.pilot.common.context;

import java.util.Set;
import java.util.TreeSet;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class CacheContext {

  private static ThreadLocal<CacheContext> context = new ThreadLocal<>();

  private Set<String> keys;

  public CacheContext() {
    // A TreeSet drops duplicate keys and keeps them in sorted order, so toString prints them
    // sorted.
    keys = new TreeSet<>();
  }

  public static CacheContext current() {
    // Each thread sees only its own value, so one thread's keys never appear in another thread's
    // context.
    if (context.get() != null) {
      return context.get();
    }
    synchronized (CacheContext.class) {
      if (context.get() != null) {
        return context.get();
      }

      CacheContext uc = new CacheContext();
      context.set(uc);
      return context.get();
    }
  }

  public static void clear() {
    if (context != null) {
      context.remove();
    }
  }

  public void setKey(String key) {
    if (null != key){
      keys.add(key);
    }
  }

  @Override
  public String toString() {
    return "CacheContext{keys=" + keys + '\'' + '}';
  }
}
