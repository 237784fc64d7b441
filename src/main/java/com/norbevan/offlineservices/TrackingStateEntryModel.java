/*
 * Holds one TRACKING_STATE row in memory and prints it through toString as text in the shape of
 * JSON.
 */
package com.norbevan.offlineservices;

public class TrackingStateEntryModel {

    String appId;
    String trackingId;
    String state;
    String fieldId;
    String submissionReferenceId;
    long activeTill;
    long startedAt;
    String workplaceId;
    String dataCenterRegion;

    @Override
    public String toString() {
        return "{" +
                "\"appId\":\"" +
                appId + "\"," +
                "\"trackingId\":\"" +
                trackingId + "\"," +
                "\"fieldId\":\"" +
                fieldId + "\"," +
                "\"submissionReferenceId\":\"" +
                submissionReferenceId + "\"," +
                "\"state\":\"" +
                state + "\"," +
                "\"activeTill\":" +
                activeTill + "," +
                "\"startedAt\":" +
                startedAt + "," +
                "\"workplaceId\":" +
                workplaceId + "," +
                "\"dataCenterRegion\":" +
                dataCenterRegion + "}";
    }
}
