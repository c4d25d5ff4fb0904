package com.dortavik.prime.tracking.vehicle.common.context;

import java.beans.ConstructorProperties;
import java.util.Set;
import java.util.TreeSet;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Holds a per-thread set of cache keys.
 *
 */
@Getter
@Setter
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties("keys")}))
public class CacheContext {


  private static ThreadLocal<CacheContext> context = new ThreadLocal<>();
  private Set<String> keys;

  // Sorted, duplicate-free set. setKey skips null because a TreeSet with natural ordering rejects
  // it.
  public CacheContext() {
    this.keys = new TreeSet<>();
  }
  /**
   * Returns the context of the current thread. If none is present, creates a new one and returns it.
   *
   * @return the current thread's context
   */
  public static CacheContext current() {
    // Each thread gets its own context, which stays until clear(). A pooled thread therefore keeps
    // earlier keys unless cleared.
    if (context.get() != null) {
      return context.get();
    }
    synchronized (CacheContext.class) {
      if (context.get() != null) {
        return context.get();
      }
      CacheContext newContext = new CacheContext();
      context.set(newContext);
      return context.get();
    }
  }

  /**
   * Cleans up the current thread's context.
   */
  public static void clear() {
    // Removes only the calling thread's entry. Other threads keep theirs.
    if (null != context) {
      context.remove();
    }
  }

  /**
   * Adds the key unless it is null.
   */
  public void setKey(String key) {
    if (null != key) {
      keys.add(key);
    }
  }

  @Override
  public String toString() {
    return "CacheContext {" + "keys=" + keys + '\'' + '}';
  }
}
