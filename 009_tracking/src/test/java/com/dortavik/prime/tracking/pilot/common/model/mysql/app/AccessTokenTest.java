package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import static org.junit.Assert.assertEquals;

import java.util.UUID;

import org.joda.time.DateTime;
import org.junit.Test;

public class AccessTokenTest {

  @Test
  public void storesTokenWithoutDashesAndExpiryInMillis() {
    UUID uuid = UUID.randomUUID();
    DateTime expiry = DateTime.now().plusDays(60);
    AccessToken token = new AccessToken(uuid, 7L, expiry, true);
    assertEquals(uuid.toString().replace("-", ""), token.getAccessToken());
    assertEquals(Long.valueOf(expiry.getMillis()), token.getExpiryTimestamp());
    assertEquals(Integer.valueOf(1), token.getMockLogin());
    assertEquals(Boolean.TRUE, token.getIsActive());
  }
}
