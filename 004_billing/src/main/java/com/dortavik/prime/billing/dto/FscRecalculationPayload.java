/*
 * Message carrying a trip book id, stamped with a fixed app id and a creation time in epoch
 * milliseconds when constructed; equality and hash depend on the id alone.
 */
package com.dortavik.prime.billing.dto;

import lombok.Data;
import lombok.ToString;
import org.joda.time.DateTime;

@Data
@ToString
public class FscRecalculationPayload extends BaseMessage {

  private Long tripBookId;

  public FscRecalculationPayload() {
    this.setAppId("PRIME_BILLING");
    this.setCreatedAt(DateTime.now().getMillis());
  }

  public FscRecalculationPayload(Long tripBookId) {
    this.tripBookId = tripBookId;
    this.setAppId("PRIME_BILLING");
    this.setCreatedAt(DateTime.now().getMillis());
  }

  /**
   * Equal only when both ids are null or the ids match, so appId and createdAt are ignored: two
   * payloads for id 7 built at different times compare equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof FscRecalculationPayload)) {
      return false;
    }

    FscRecalculationPayload recalculationPayload = (FscRecalculationPayload) obj;
    return (this.tripBookId == null && recalculationPayload.tripBookId == null) ||
        (this.tripBookId != null && this.tripBookId.equals(recalculationPayload.tripBookId));
  }

  @Override
  public int hashCode() {
    // A null id hashes to 0, consistent with equals treating two null ids as equal.
    return this.tripBookId == null ? 0 : this.tripBookId.hashCode();
  }
}
