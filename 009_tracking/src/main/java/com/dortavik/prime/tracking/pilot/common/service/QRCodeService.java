/*
 * Declares QR code lookup by code, with or without a type, plus creating new codes and deleting
 * old ones.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.QRCode;

public interface QRCodeService {

  QRCode getQRCode(String type, String code);
  QRCode createNewQRCode(String code, String existingVentCode,String type);
  void deleteOld(String type,String code);
  QRCode getQRCode(String code);

}
