/*
 * Holds an uploaded file's name, content type and bytes in memory as a MultipartFile, so POD
 * documents can be passed to upload services without a web request.
 */
package com.dortavik.prime.tracking.vehicle.example;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import lombok.AllArgsConstructor;

import org.springframework.web.multipart.MultipartFile;

/**
 * A file the caller uploads (a scanned POD document), held in memory.
 */
@AllArgsConstructor
public class BytesFile implements MultipartFile {

  private final String name;
  private final String contentType;
  private final byte[] bytes;

  public String getName() {
    return name;
  }

  public String getOriginalFilename() {
    return name;
  }

  public String getContentType() {
    return contentType;
  }

  public boolean isEmpty() {
    return bytes.length == 0;
  }

  public long getSize() {
    return bytes.length;
  }

  public byte[] getBytes() {
    // Returns a copy, so a caller can't change the held bytes; getInputStream and transferTo read
    // the held array directly.
    return bytes.clone();
  }

  public InputStream getInputStream() {
    return new ByteArrayInputStream(bytes);
  }

  public void transferTo(File dest) throws IOException {
    Files.write(dest.toPath(), bytes);
  }
}
