package com.dortavik.prime.billing.service;

import com.dortavik.prime.billing.dto.audit.TripDocumentUpdateDTO;
import com.dortavik.prime.billing.entity.mysql.DocumentZip;

import java.util.List;

/**
 * Contract for saving DocumentZip records and compressing a trip book's documents. The list
 * overload handles several trip books and returns TripDocumentUpdateDTO results; forceCompress
 * goes with both overloads.
 */
public interface DocumentZipService {

  DocumentZip save(DocumentZip documentZip);

  void compressAllDocuments(Long tripBookId, Boolean forceCompress);

  List<TripDocumentUpdateDTO> compressAllDocuments(List<Long> tripBookIds, Boolean forceCompress);

  void executeCompression(String executionCommand, String source, String archive);
}
