/*
 * Static limits and strings shared by the offline services. The private constructor blocks
 * instantiation.
 */
package com.norbevan.offlineservices;

public class Constants {
    private Constants() {
    }

    public static final int CHUNK_SIZE = 50 * 1000;

    public static final int VIDEO_CHUNK_SIZE = 150 * 1000;

    public static final int MAXIMUM_TRACKING_UPLOAD_ATTEMPTS = 10;

    public static final int MAXIMUM_SUBMISSION_ATTEMPTS = 10;

    public static final int MAXIMUM_UPLOAD_ATTEMPTS = 10;

    public static final String ERROR_INSERTING_TO_DB = "Error Inserting to local db";

    /**
     * This is computed in int arithmetic as 3600000, which fits in an int before it is widened to
     * long.
     */
    public static final long MILLISECONDS_IN_HOUR = 1000 * 60 * 60;

    public static final String ACCESS_TOKEN = "YOUR_ACCESS_TOKEN";
}
