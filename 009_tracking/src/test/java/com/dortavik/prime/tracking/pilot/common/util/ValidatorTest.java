package com.dortavik.prime.tracking.pilot.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ValidatorTest {

  /** Fail-fast stops at the first failed check, so a null check guards the checks after it. */
  @Test
  public void failFastThrowsFirstMessage() {
    String s = null;
    try {
      Validator.of(s, true).validate(x -> x != null, "null").validate(x -> !x.isEmpty(), "empty")
          .get();
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("null", e.getMessage());
    }
  }
}
