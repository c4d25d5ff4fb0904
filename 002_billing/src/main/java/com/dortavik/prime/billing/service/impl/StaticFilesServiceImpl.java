/*
 * Serves a stored trip book document from S3 as a file download. getTripbooksDocuments accepts
 * only the two bucket names configured in properties, reads the whole object into memory and hands
 * the bytes to flushBytes, which wraps them in a 200 response with download headers. Any failure
 * while fetching or wrapping becomes a generic internal-error PrimeBillingException.
 */
package com.dortavik.prime.billing.service.impl;

import com.amazonaws.services.s3.model.S3Object;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.finance.service.s3.impl.S3ServiceImpl;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.StaticFilesService;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class StaticFilesServiceImpl implements StaticFilesService {

    private static final Logger log = LoggerFactory
            .getLogger(StaticFilesServiceImpl.class);

    @Autowired
    private S3ServiceImpl s3Service;

    @Value("${finance.aws.bucket}")
    private String s3BucketName;

    @Value("${prime-billing.aws.bucket}")
    private String primeBillingBucketName;

    @Override
    public ResponseEntity<byte[]> getTripbooksDocuments(String bucketName, String key) {
        // The bucket check runs before the try block, so an unknown bucket gives BAD_REQUEST and
        // is not turned into an internal error.
        if (!isConfiguredBucket(bucketName)) {
            throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
                    "Invalid Request Parameters");
        }
        try {
            S3Object obj = s3Service.viewDocumentFromS3(bucketName, key);
            // The whole object is loaded into one byte array, so memory use grows with the
            // document's size.
            byte[] bytes = IOUtils.toByteArray(obj.getObjectContent());
            return flushBytes(bytes, key);

        } catch (Exception e) {
            // The original exception is only logged. Callers receive just the generic
            // INTERNAL_ERROR code and message.
            log.error("Error occoured while fetching tripbook document from s3. Error - {}", e);
            throw new PrimeBillingException(ResponseStatus.INTERNAL_ERROR.getErrorCode(),
                    ResponseStatus.INTERNAL_ERROR.getErrorMessage());
        }
    }

    /**
     * A null name, or any name other than the two configured buckets, is refused.
     */
    private boolean isConfiguredBucket(String bucketName) {
        return bucketName != null
                && (bucketName.equals(s3BucketName) || bucketName.equals(primeBillingBucketName));
    }

    @Override
    public ResponseEntity<byte[]> flushBytes(byte[] bytes, String key) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        httpHeaders.setContentLength(bytes.length);
        // The full key, including any path segments, becomes the filename in a form-data
        // Content-Disposition header whose part name is "attachment".
        httpHeaders.setContentDispositionFormData("attachment", key);
        return new ResponseEntity<byte[]>(bytes, httpHeaders, HttpStatus.OK);
    }
}
