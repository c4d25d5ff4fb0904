/*
 * Login token for a pilot app user, kept in access_token together with the user id, an expiry time
 * in epoch milliseconds, a mock login flag and an active flag.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@Table(name = "access_token")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AccessToken {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * A length of 16 fits a UUID stored as 16 raw bytes.
   */
  @Column(name = "access_token", length = 16)
  private UUID accessToken;

  @Column(name = "user_id")
  private Long userId;

  /**
   * Kept as a plain Long of epoch milliseconds, not a DateTime, so comparisons against it must use
   * milliseconds.
   */
  @Column(name = "expiry_timestamp")
  private Long expiryTimestamp;

  @Column(name = "mock_login")
  private Integer mockLogin;

  @Column(name = "is_active")
  private Boolean isActive;

  /**
   * A new token for the user, valid until expireTime.
   */
  public AccessToken(UUID token, Long userId, DateTime expireTime, boolean isMockLogin) {
    this.accessToken = token;
    this.userId = userId;
    this.expiryTimestamp = expireTime.getMillis();
    // mockLogin is an Integer flag: 1 for a mock login, 0 otherwise.
    this.mockLogin = isMockLogin ? 1 : 0;
    // Every new token starts active.
    this.isActive = Boolean.TRUE;
  }
}
