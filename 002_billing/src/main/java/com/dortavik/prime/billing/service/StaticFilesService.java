package com.dortavik.prime.billing.service;

import org.springframework.http.ResponseEntity;

/**
 * Returns files as HTTP byte responses: a trip book document chosen by an id string, or given
 * bytes under a file name.
 */
public interface StaticFilesService {

  ResponseEntity<byte[]> getTripbooksDocuments(String tripBookIds, String documentId);

  ResponseEntity<byte[]> flushBytes(byte[] content, String fileName);
}
