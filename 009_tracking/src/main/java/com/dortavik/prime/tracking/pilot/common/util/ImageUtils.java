package com.dortavik.prime.tracking.pilot.common.util;

import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import org.apache.commons.io.FilenameUtils;
import org.springframework.web.multipart.MultipartFile;

/** Image helpers for document uploads. */
public final class ImageUtils {

  /** Thumbnails are at most this many pixels wide; narrower images keep their size. */
  private static final int THUMBNAIL_MAX_WIDTH = 320;

  private ImageUtils() {
  }

  /**
   * A JPEG thumbnail of the uploaded image, scaled to THUMBNAIL_MAX_WIDTH with its aspect ratio
   * kept, named "thumbnail_" plus the original base name. An upload that is not a readable image
   * throws PrimeException.
   */
  public static MultipartFile compressImage(MultipartFile multipartFile) throws PrimeException {
    try {
      BufferedImage source = ImageIO.read(multipartFile.getInputStream());
      if (source == null) {
        throw new PrimeException("Not a readable image: " + multipartFile.getOriginalFilename());
      }
      int width = Math.min(THUMBNAIL_MAX_WIDTH, source.getWidth());
      int height = Math.max(1, (int) Math.round(
          source.getHeight() * (width / (double) source.getWidth())));
      BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics2D graphics = thumbnail.createGraphics();
      graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
          RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      graphics.drawImage(source, 0, 0, width, height, null);
      graphics.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(thumbnail, "jpg", out);
      String name = "thumbnail_"
          + FilenameUtils.getBaseName(multipartFile.getOriginalFilename()) + ".jpg";
      return new MockMultipartFile(name, name, "image/jpeg", out.toByteArray());
    } catch (IOException e) {
      throw new PrimeException("Could not compress image " + multipartFile.getOriginalFilename(),
          e);
    }
  }
}
