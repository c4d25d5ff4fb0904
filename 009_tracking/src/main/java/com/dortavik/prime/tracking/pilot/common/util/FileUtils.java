package com.dortavik.prime.tracking.pilot.common.util;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/** Local file helpers: temp files for uploads and mails, resource templates, HTML to PDF. */
public final class FileUtils {

  private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

  private FileUtils() {
  }

  /** Deletes the file if it exists; a null name or a failure is only logged. */
  public static void deleteFile(String fileName) {
    if (fileName == null) {
      return;
    }
    try {
      Files.deleteIfExists(new File(fileName).toPath());
    } catch (IOException e) {
      log.warn("Could not delete file {}", fileName, e);
    }
  }

  /** Writes the upload to a file of its original name in the temp folder. */
  public static File convertMultipartFileToFile(MultipartFile multipartFile) {
    File file = new File(System.getProperty("java.io.tmpdir"),
        new File(multipartFile.getOriginalFilename()).getName());
    try (OutputStream out = new FileOutputStream(file)) {
      out.write(multipartFile.getBytes());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return file;
  }

  /** The text (UTF-8) of a classpath resource. */
  public static String getFileFromResources(String resourcePath, ClassLoader classLoader) {
    try (InputStream in = classLoader.getResourceAsStream(resourcePath)) {
      if (in == null) {
        throw new IllegalArgumentException("Resource not found: " + resourcePath);
      }
      return IOUtils.toString(in, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Renders an (X)HTML file to a PDF file with the renderer's built-in fonts. Relative links in
   * the HTML (images, styles) resolve against the class path root of classLoader.
   */
  public static void createPdfWithDefaultFonts(String htmlFileName, String pdfFileName,
      ClassLoader classLoader) throws IOException {
    String html = new String(Files.readAllBytes(new File(htmlFileName).toPath()),
        StandardCharsets.UTF_8);
    URL root = classLoader == null ? null : classLoader.getResource("");
    String baseUri = root != null ? root.toString() : new File(htmlFileName).toURI().toString();
    try (OutputStream out = new FileOutputStream(pdfFileName)) {
      PdfRendererBuilder builder = new PdfRendererBuilder();
      builder.useFastMode();
      builder.withHtmlContent(html, baseUri);
      builder.toStream(out);
      builder.run();
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("PDF rendering failed for " + htmlFileName, e);
    }
  }
}
