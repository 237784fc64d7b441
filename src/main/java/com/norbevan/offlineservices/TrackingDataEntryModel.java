/*
 * Keeps one TRACKING_DATA row in memory, with one field per column. toString gives a single debug
 * line of name=value pairs.
 */
package com.norbevan.offlineservices;

public class TrackingDataEntryModel {
    int _id;
    String trackingId;
    String status;
    String coordinates;
    String appId;
    String fieldId;
    String submissionReferenceId;
    String workplaceId;
    String dataCenterRegion;

    @Override
    public String toString() {
        return "id=" +
                this._id + "::trackingId=" +
                this.trackingId + "::status=" +
                this.status + "::coordinates=" +
                this.coordinates + "::appId=" +
                this.appId + "::fieldId=" +
                this.fieldId + ":submissionReferenceId=" +
                this.submissionReferenceId + ":workplaceId= " +
                this.workplaceId + ":dataCenterRegion= " +
                this.dataCenterRegion;
    }
}
