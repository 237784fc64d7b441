/*
 * Plain holder for one offline submission row. By default the metadata is an empty string and the
 * attempt count is zero.
 */
package com.norbevan.offlineservices;

public class SubmissionModel {
    /**
     * Holds the value of the table's autoincrement _id key.
     */
    int _id;
    String payload;
    String metadata = "";
    int uploadAttempts = 0;

    SubmissionModel() {
    }

    @Override
    public String toString() {
        return "SubmissionModel{" +
                "payload='" + payload + '\'' +
                ", uploadAttempts=" + uploadAttempts +
                ", _id=" + _id +
                ", metadata='" + metadata + '\'' +
                '}';
    }


}
