package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import static org.junit.Assert.assertEquals;

import java.util.UUID;

import org.joda.time.DateTime;
import org.junit.Test;

public class AccessTokenTest {

  @Test
  public void storesTheTokenAndExpiryInMillis() {
    UUID uuid = UUID.randomUUID();
    DateTime expiry = DateTime.now().plusDays(60);
    AccessToken token = new AccessToken(uuid, 7L, expiry, true);
    // Its string is the token the app holds, under which the user cache keeps the user.
    assertEquals(uuid.toString(), token.getAccessToken().toString());
    assertEquals(Long.valueOf(expiry.getMillis()), token.getExpiryTimestamp());
    assertEquals(Integer.valueOf(1), token.getMockLogin());
    assertEquals(Boolean.TRUE, token.getIsActive());
  }
}
