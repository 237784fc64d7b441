/*
 * Holds one file's upload metadata and matches the FILE_UPLOAD_META columns. Its fields are
 * package-private.
 */
package com.norbevan.offlineservices;

public class FileUploadMetaModel {
    String fileName;
    String fileType;
    String userId;
    String uploadId;
    String dataCenterRegion;
    int uploadSequence;
    String workplaceId;
    int uploadAttempts;
}
