/*
 * A one-time password issued to a target over a channel. It holds a UUID key, the code value, an
 * expiry, verification state and time, a count of wrong attempts, a mock login flag and an active
 * flag. isValidNow combines the active flag, the verification flag and the expiry into one check.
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
@Table(name = "one_time_password")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OneTimePassword {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "otp_key", length = 16)
  private UUID otpKey;

  @Column(name = "otp_value")
  private String otpValue;

  @Column(name = "target_id")
  private String targetId;

  @Column(name = "otp_channel")
  private String otpChannel;

  @Column(name = "expiry_timestamp")
  private DateTime expiryTimestamp;

  /**
   * An Integer flag. isValidNow treats only 1 as verified, so null or 0 both count as not yet
   * verified.
   */
  @Column(name = "is_verified")
  private Integer isVerified;

  @Column(name = "verified_at")
  private DateTime verifiedAt;

  @Column(name = "wrong_attempt_count")
  private Integer wrongAttemptCount;

  @Column(name = "mock_login")
  private Integer mockLogin;

  @Column(name = "is_active")
  private Boolean isActive;

  /**
   * True while the OTP is active, not yet verified and not expired.
   */
  public boolean isValidNow() {
    // A null isActive or a null expiry makes the OTP invalid. isAfterNow is strict, so once the
    // current time reaches the expiry millisecond the OTP is no longer valid. The wrong attempt
    // count plays no part in this check.
    return Boolean.TRUE.equals(isActive) && !Integer.valueOf(1).equals(isVerified)
        && null != expiryTimestamp && expiryTimestamp.isAfterNow();
  }
}
