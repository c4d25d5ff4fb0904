/*
 * Creates, finds and retires QR code records tied to a table name and row id. createNewQRCode
 * builds the encoded text from a shortened display string, the current epoch second and a random
 * suffix from generateRandomPassword. deleteOld marks a row's active codes inactive, and creation
 * itself does not retire existing codes.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.QRCode;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.QRCodeRepository;
import com.dortavik.prime.tracking.pilot.common.service.QRCodeService;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QRCodeServiceImpl implements QRCodeService {

  @Autowired
  QRCodeRepository qrCodeRepository;

  public static String generateRandomPassword(int length) {
    StringBuilder sb = new StringBuilder(length);
    Random RANDOM = new SecureRandom();

    for (int i = 0; i < length; i++) {
      // Maps 0–61 onto 62 symbols: 0–9 as digits, 10–35 as a–z and 36–61 as A–Z. For example, 12
      // gives 'c' and 40 gives 'E'.
      int c = RANDOM.nextInt(62);
      if (c <= 9) {
        sb.append(String.valueOf(c));
      } else if (c < 36) {
        sb.append((char) ('a' + c - 10));
      } else {
        sb.append((char) ('A' + c - 36));
      }
    }
    return sb.toString();
  }

  @Override
  public QRCode getQRCode(String tableName, String tableId) {
    List<QRCode> codes = qrCodeRepository.findByRefTableNameAndRefTableIdAndIsActiveIsTrue(tableName, tableId);
    // When several active codes exist, only the first one in the list is returned.
    if(codes != null && !codes.isEmpty()){
      return codes.get(0);
    }
    return null;
  }

  @Override
  public QRCode createNewQRCode(String tableName, String tableId, String displayString) {
    QRCode newQRCode = new QRCode();
    newQRCode.setRefTableName(tableName);
    newQRCode.setRefTableId(tableId);
    if(displayString != null && !displayString.isEmpty()){
      // Strings over 10 chars keep their first and last four: "ABCDEFGHIJKL" becomes "ABCD..IJKL".
      // A null or empty display string returns null and saves nothing.
      if(displayString.length() > 10){
        displayString = displayString.substring(0,4) + ".." + displayString.substring(displayString.length() - 4);
      }
      String qrText = displayString + "|" + (DateTime.now().getMillis()/1000) + "|" + generateRandomPassword(6);
      newQRCode.setTextEncoded(qrText);
      qrCodeRepository.save(newQRCode);
      return newQRCode;
    }
    return null;
  }

  @Override
  public void deleteOld(String tableName, String tableId){
    List<QRCode> qrCodes = qrCodeRepository.findByRefTableNameAndRefTableIdAndIsActiveIsTrue(tableName, tableId);
    for(QRCode qrCode: qrCodes){
      qrCode.setIsActive(Boolean.FALSE);
    }
    qrCodeRepository.saveAll(qrCodes);
  }

  /**
   * Matches the encoded text exactly, and no active flag is checked here.
   */
  @Override
  public QRCode getQRCode(String scannedString) {

    return qrCodeRepository.findByTextEncoded(scannedString);
  }
}
