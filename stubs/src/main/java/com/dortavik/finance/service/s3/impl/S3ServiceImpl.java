// Stand-in for the maker's finance library: S3 access through the AmazonS3 client (only the members this project calls).
package com.dortavik.finance.service.s3.impl;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.util.SdkHttpUtils;
import com.dortavik.finance.service.s3.IS3Service;
import com.dortavik.finance.utils.FileUtils;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class S3ServiceImpl implements IS3Service {

  @Autowired
  private AmazonS3 amazonS3;

  /**
   * The stream is read whole first, so that S3 gets the content length. The URL returned is the
   * object's AWS path-style URL (https://s3.amazonaws.com/bucket/key, the key URL-encoded), whatever
   * endpoint the client reaches.
   */
  @Override
  public URL uploadFile(String bucket, InputStream inputStream, String key)
      throws FileNotFoundException {
    if (inputStream == null) {
      throw new FileNotFoundException("Nothing to upload for " + key);
    }
    byte[] bytes;
    try {
      bytes = FileUtils.toByteArray(inputStream);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read upload for " + key, e);
    }
    ObjectMetadata metadata = new ObjectMetadata();
    metadata.setContentLength(bytes.length);
    amazonS3.putObject(bucket, key, new ByteArrayInputStream(bytes), metadata);
    try {
      return new URL("https://s3.amazonaws.com/" + bucket + "/" + SdkHttpUtils.urlEncode(key, true));
    } catch (MalformedURLException e) {
      throw new IllegalStateException("No URL for " + bucket + "/" + key, e);
    }
  }

  public S3Object viewDocumentFromS3(String bucket, String key) {
    return amazonS3.getObject(bucket, key);
  }
}
