// Stand-in for the maker's finance library: storing files in S3 (only the members this project calls).
package com.dortavik.finance.service.s3;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

public interface IS3Service {

  /**
   * Stores the stream under the key in the bucket and returns the object's URL.
   */
  URL uploadFile(String bucket, InputStream inputStream, String key) throws FileNotFoundException;
}
