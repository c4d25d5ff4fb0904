/*
 * Wraps one Optional, and both branch methods return the same instance, so they chain in either
 * order. When both are called, only the branch matching the Optional's state runs its callback.
 */
package com.dortavik.prime.tracking.pilot.common.util;

import java.util.Optional;
import java.util.function.Consumer;

/**
 * Optional with chainable present and absent branches: of(opt).ifPresent(...).ifNotPresent(...).
 */
public class OptionalConsumer<T> {

  private final Optional<T> optional;

  private OptionalConsumer(Optional<T> optional) {
    this.optional = optional;
  }

  /**
   * The Optional is stored as given; a null one makes either branch throw NullPointerException.
   */
  public static <T> OptionalConsumer<T> of(Optional<T> optional) {
    return new OptionalConsumer<>(optional);
  }

  public OptionalConsumer<T> ifPresent(Consumer<T> consumer) {
    optional.ifPresent(consumer);
    return this;
  }

  public OptionalConsumer<T> ifNotPresent(Runnable runnable) {
    if (!optional.isPresent()) {
      runnable.run();
    }
    return this;
  }
}
