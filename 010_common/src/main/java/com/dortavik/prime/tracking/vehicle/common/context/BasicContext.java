package com.dortavik.prime.tracking.vehicle.common.context;

import java.beans.ConstructorProperties;
import java.util.Set;
import java.util.TreeSet;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Holds a per-thread set of keys.
 *
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties("keys")}))
public class BasicContext<T> {

  private static ThreadLocal<BasicContext> context = new ThreadLocal<>();
  private Set<T> keys;

  // Starts with a TreeSet holding the key argument.
  public <T> BasicContext(T key) {
    // TreeSet keeps keys sorted and unique, so keys must be mutually comparable.
    this.keys = new TreeSet<>();
    ((Set) this.keys).add(key);
  }

  /**
   * Returns the context of the current thread. If none is present, creates a new one and returns it.
   *
   * @return the current thread's context
   */
  @SuppressWarnings("unchecked")
  public static <T> BasicContext current(T key) {
    // A ThreadLocal value is seen only by the calling thread, so each thread builds and keeps its
    // own context until clear() runs.
    if (context.get() != null) {
      return context.get();
    }
    synchronized (BasicContext.class) {
      if (context.get() != null) {
        return context.get();
      }
      BasicContext newContext = new BasicContext<T>(key);
      context.set(newContext);
      return context.get();
    }
  }

  /**
   * Cleans up the current thread's context.
   */
  @SuppressWarnings("unused")
  public static void clear() {
    if (null != context) {
      context.remove();
    }
  }

  // There is no null check on key here, and a TreeSet with natural ordering throws NullPointerException
  // on null. After the no-args constructor, keys is null until the first call creates it.
  public void setKey(T key) {
    if (keys == null) {
      keys = new TreeSet<>();
    }
    keys.add(key);
  }

  @Override
  public String toString() {
    return "BasicContext{" + "keys=" + keys + '\'' + '}';
  }
}
