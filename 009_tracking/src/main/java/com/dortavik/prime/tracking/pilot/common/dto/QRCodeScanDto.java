/*
 * Holds one scanned QR string and the time it was scanned.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.Getter;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
public class QRCodeScanDto {
  private String scannedString;
  private DateTime scanTimestamp;
}
