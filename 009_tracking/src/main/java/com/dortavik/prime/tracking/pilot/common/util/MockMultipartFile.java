/*
 * Holds a name, file name, content type and bytes fixed at construction, and answers every
 * MultipartFile query from them. A null content is stored as an empty array, so isEmpty is then
 * true and getSize returns 0.
 */
package com.dortavik.prime.tracking.pilot.common.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import org.springframework.web.multipart.MultipartFile;

/** A MultipartFile held in memory, for passing generated or renamed content to uploads. */
public class MockMultipartFile implements MultipartFile {

  private final String name;
  private final String originalFilename;
  private final String contentType;
  private final byte[] content;

  public MockMultipartFile(String name, String originalFilename, String contentType,
      byte[] content) {
    this.name = name;
    this.originalFilename = originalFilename;
    this.contentType = contentType;
    this.content = content != null ? content : new byte[0];
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getOriginalFilename() {
    return originalFilename;
  }

  @Override
  public String getContentType() {
    return contentType;
  }

  @Override
  public boolean isEmpty() {
    return content.length == 0;
  }

  @Override
  public long getSize() {
    return content.length;
  }

  @Override
  public byte[] getBytes() {
    // Returns the held array itself, so a caller writing into it changes what later reads and
    // transfers see.
    return content;
  }

  @Override
  public InputStream getInputStream() {
    // A fresh stream on each call, so the content can be read any number of times.
    return new ByteArrayInputStream(content);
  }

  @Override
  public void transferTo(File dest) throws IOException {
    // Creates the destination file or replaces its contents, and can be called repeatedly.
    Files.write(dest.toPath(), content);
  }
}
