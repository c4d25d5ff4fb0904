package com.dortavik.prime.tracking.pilot.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Chained checks on one object. With failFast the first failing check throws
 * IllegalArgumentException with its message, so later checks may assume earlier ones held;
 * otherwise all messages are collected and get() throws them joined by "; ".
 */
public class Validator<T> {

  private final T object;

  private final boolean failFast;

  private final List<String> errors = new ArrayList<>();

  private Validator(T object, boolean failFast) {
    this.object = object;
    this.failFast = failFast;
  }

  public static <T> Validator<T> of(T object, boolean failFast) {
    return new Validator<>(object, failFast);
  }

  public Validator<T> validate(Predicate<? super T> validation, String message) {
    if (!validation.test(object)) {
      fail(message);
    }
    return this;
  }

  /**
   * Tests the projection of the object, e.g. validate(Function.identity(), x -> ..., message).
   */
  public <U> Validator<T> validate(Function<? super T, ? extends U> projection,
      Predicate<? super U> validation, String message) {
    return validate(t -> validation.test(projection.apply(t)), message);
  }

  public T get() {
    if (!errors.isEmpty()) {
      throw new IllegalArgumentException(String.join("; ", errors));
    }
    return object;
  }

  private void fail(String message) {
    if (failFast) {
      throw new IllegalArgumentException(message);
    }
    errors.add(message);
  }
}
