/*
 * Sends app data from an Android device to a remote backend over HTTP: starting a chunked file
 * upload and posting its chunks, saving or editing a form submission, upserting tracking data, and
 * uploading local log files. The four callback methods each start their own thread, POST a JSON
 * body with an Authorization header from getAccessToken, and pass the response text to success
 * below status 400 or to error otherwise. Every endpoint begins from a production or preprod base
 * chosen by productionStage and is then rewritten by getRegionalUrl for the data-center region.
 * Log upload runs on the caller's thread, fetching a pre-signed URL per file and then PUTting the
 * bytes there.
 */
package com.norbevan.offlineservices;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.arch.core.util.Function;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the stage flag and a Context; each call builds its own connection and keeps no
 * per-request state in fields, so the callback methods can run at the same time on separate
 * threads.
 */
class NorbevanAccessor {

    /**
     * getRegionalUrl works by matching the literal segments apiv2 and preprod, so a base URL here
     * that contains neither stays on the unsuffixed host for every region.
     */
    private static final String NORBEVAN_APP_DATA_SERVICE_BASE_URL_PROD = "https://apiv2.norbevan.com/appdata";
    private static final String NORBEVAN_APP_DATA_SERVICE_BASE_URL_PREPROD = "https://preprod.norbevan.com/appdata";

    private static final String NORBEVAN_APP_DATA_V2_SERVICE_BASE_URL_PROD = "https://apiv2.norbevan.com/appdatav2";
    private static final String NORBEVAN_APP_DATA_V2_SERVICE_BASE_URL_PREPROD = "https://preprod.norbevan.com/appdatav2";
    /**
     * Appended after the v2 base, or after its "/public" form for public apps; saveSubmission
     * picks the edit path when submissionId is non-empty and the create path otherwise.
     */
    private static final String NORBEVAN_APP_DATA_V2_SERVICE_SAVE_SUBMISSION = "/createSubmission";
    private static final String NORBEVAN_APP_DATA_V2_SERVICE_EDIT_SUBMISSION = "/editSubmission";

    private static final String NORBEVAN_FILE_UPLOAD_SERVICE_BASE_URL_PROD = "https://apiv2.norbevan.com/file/v2";
    private static final String NORBEVAN_FILE_UPLOAD_SERVICE_BASE_URL_PREPROD = "https://preprod.norbevan.com/file/v2";
    /**
     * Appended to the file-upload base by getPreSignedPutUrl, which then adds fileName, fileType
     * and fileStoragePrefix as query parameters.
     */
    private static final String GENERATE_FILE_UPLOAD_URL = "/generateFileUploadUrl";
    /**
     * These two paths go on the first app-data base, not the v2 one, and are shared by
     * startFileUpload and uploadChunk.
     */
    private static final String NORBEVAN_APP_DATA_SERVICE_URL_START_S3_UPLOAD = "/v2/startS3Upload";
    private static final String NORBEVAN_APP_DATA_SERVICE_URL_UPLOAD_CHUNK = "/v2/uploadS3FileSequence";

    private static final String NORBEVAN_TRACKING_DATA_SERVICE_BASE_URL_PROD = "https://apiv2.norbevan.com/tracking-data";
    private static final String NORBEVAN_TRACKING_DATA_SERVICE_BASE_URL_PREPROD = "https://preprod.norbevan.com/tracking-data";
    private static final String NORBEVAN_TRACKING_DATA_SERVICE_UPSERT_DATA = "/upsertTrackingData";

    /**
     * Used as the tag for both the logcat line and the LoggingService entry that logMessage
     * writes.
     */
    private static final String TAG = "IONIC_PLUGIN";

    /**
     * Selects every production or preprod base URL and the "-preprod" bucket suffix; the ternaries
     * unbox it, so a null passed to the constructor fails only at the first request, not at
     * construction.
     */
    private Boolean productionStage = true;
    /**
     * Read by saveSubmission for the package name and version, and by logMessage to reach
     * LoggingService.
     */
    Context context;

    /**
     * The context is assigned before logMessage runs because logMessage passes it to
     * LoggingService.getInstance.
     */
    NorbevanAccessor(Boolean isProductionStage,Context context) {
        this.context = context;
        this.productionStage = isProductionStage;
        logMessage("Production stage = " + this.productionStage);
    }

    /**
     * fileSize and chunkSize are sent unchanged as fileSizeKbs and chunkSizeKbs. The method
     * returns at once, and the result arrives later through success or error on the worker thread.
     */
    void startFileUpload(String fileKey, int fileSize, int chunkSize, String fileType, final String bearerToken, String workplaceId, String dataCenterRegion,
                         final Function<String, String> success, final Function<String, String> error) {
        // Only the first underscore becomes a slash, so a key such as "app1_forms_a.jpg" becomes
        // the s3Key "app1/forms_a.jpg".
        final String filePath = fileKey.replaceFirst("_", "/");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    String baseUrl = productionStage ? NORBEVAN_APP_DATA_SERVICE_BASE_URL_PROD : NORBEVAN_APP_DATA_SERVICE_BASE_URL_PREPROD;
                    // A null or unknown region leaves the base URL unchanged; "EU", for example,
                    // turns the apiv2 host segment into api-eu.
                    String regionalUrl = getRegionalUrl(baseUrl, dataCenterRegion);
                    URL url = new URL(regionalUrl + NORBEVAN_APP_DATA_SERVICE_URL_START_S3_UPLOAD);
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "application/json; utf-8");
                    // A null or empty token is replaced by a fixed default in getAccessToken; the
                    // value goes into the header as given, with no scheme prefix added.
                    con.setRequestProperty("Authorization", getAccessToken(bearerToken));
                    // The workplaceId header is left out entirely when the value is null or empty,
                    // rather than sent blank.
                    if (workplaceId != null && !workplaceId.isEmpty()) {
                        con.setRequestProperty("workplaceId", workplaceId);
                    }
                    con.setDoOutput(true);


                    JSONObject jsonRequestBody = new JSONObject();
                    jsonRequestBody.put("s3Key", filePath);
                    jsonRequestBody.put("fileSizeKbs", fileSize);
                    jsonRequestBody.put("chunkSizeKbs", chunkSize);
                    jsonRequestBody.put("fileType", fileType);

                    // With doOutput set, opening the output stream makes this a request with a
                    // body; the write must come before getResponseCode, which sends the request
                    // and waits for the reply.
                    OutputStream os = con.getOutputStream();
                    byte[] input = jsonRequestBody.toString().getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);

                    StringBuilder response = new StringBuilder();
                    BufferedReader responseReader;
                    int responseCode = con.getResponseCode();
                    // Status codes of 400 and above have their body on the error stream.
                    // getInputStream would throw an IOException for them, and the server's message
                    // would then be lost. Without a body there is no error stream, and that
                    // IOException goes to the error callback.
                    if (responseCode >= 400 && con.getErrorStream() != null) {
                        responseReader = new BufferedReader(new InputStreamReader(con.getErrorStream(), StandardCharsets.UTF_8));
                    } else {
                        responseReader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
                    }
                    String responseLine;
                    // Each line is trimmed and the lines are joined with no separator, so a
                    // multi-line JSON reply arrives as one compact string.
                    while ((responseLine = responseReader.readLine()) != null) {
                        response.append(responseLine.trim());
                    }

                    logMessage("Response from server for startS3Uplaod " + response.toString());

                    // The callback is chosen by status alone; the body is handed over unparsed in
                    // either case.
                    if (responseCode >= 400) {
                        error.apply(response.toString());
                    } else {
                        success.apply(response.toString());
                    }
                } catch (final IOException | JSONException e) {
                    e.printStackTrace();
                    error.apply(e.toString());
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        });
        // The thread is started and never joined, so the method returns before any network work
        // begins.
        thread.start();
    }

    /**
     * data goes into the JSON body as a string value, so the chunk must already be text when it is
     * passed in; uploadId and sequence are sent unchanged beside it.
     */
    void uploadChunk(final String data, String uploadId, int sequence, final String bearerToken, String workplaceId, String dataCenterRegion,
                     final Function<String, String> success, final Function<String, String> error) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    String baseUrl = productionStage ? NORBEVAN_APP_DATA_SERVICE_BASE_URL_PROD : NORBEVAN_APP_DATA_SERVICE_BASE_URL_PREPROD;
                    String regionalUrl = getRegionalUrl(baseUrl, dataCenterRegion);
                    URL url = new URL(regionalUrl + NORBEVAN_APP_DATA_SERVICE_URL_UPLOAD_CHUNK);
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    // Connect and read timeouts are 1 × 60 × 1000 = 60000 ms, one minute each;
                    // startFileUpload and updateTrackingData set none and keep the connection
                    // defaults.
                    con.setConnectTimeout(1 * 60 * 1000);
                    con.setReadTimeout(1 * 60 * 1000);
                    con.setRequestProperty("Content-Type", "application/json; utf-8");
                    con.setRequestProperty("Authorization", getAccessToken(bearerToken));
                    if (workplaceId != null && !workplaceId.isEmpty()) {
                        con.setRequestProperty("workplaceId", workplaceId);
                    }
                    con.setDoOutput(true);

                    JSONObject jsonRequestBody = new JSONObject();
                    jsonRequestBody.put("data", data);
                    jsonRequestBody.put("uploadId", uploadId);
                    jsonRequestBody.put("sequence", sequence);

                    OutputStream os = con.getOutputStream();
                    byte[] input = jsonRequestBody.toString().getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);

                    int responseCode = con.getResponseCode();
                    BufferedReader responseReader;
                    // Uses the same stream choice by status as startFileUpload.
                    if (responseCode >= 400 && con.getErrorStream() != null) {
                        responseReader = new BufferedReader(new InputStreamReader(con.getErrorStream(), StandardCharsets.UTF_8));
                    } else {
                        responseReader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
                    }
                    String responseLine;
                    StringBuilder response = new StringBuilder();
                    while ((responseLine = responseReader.readLine()) != null) {
                        response.append(responseLine.trim());
                    }

                    // Unlike startFileUpload and updateTrackingData, no reply is logged here, so
                    // chunk responses appear only through the callbacks.
                    if (responseCode >= 400) {
                        error.apply(response.toString());
                    } else {
                        success.apply(response.toString());
                    }


                } catch (final IOException | JSONException e) {
                    error.apply(e.toString());
                    e.printStackTrace();
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * submissionData must be JSON object text holding the string fields submissionId, appId and
     * workplaceId. It is parsed only to read those fields and is then posted as the body. metadata
     * is JSON object text with the optional keys isPublicApp and dataCenterRegion.
     */
    void saveSubmission(final String submissionData, final String bearerToken, final String metadata, final Function<String, String> success, final Function<String, String> error) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String packageName = context.getPackageName();
                String device = Build.MODEL;
                String osVersion = Build.VERSION.RELEASE;
                // Stays "Unknown" when the package lookup fails, and is then sent as the
                // browserVersion header.
                String appVersion = "Unknown";
                try {
                    appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    System.out.println("NORBEVAN_PLUGIN_ERROR Failed to find app version");
                }

                HttpURLConnection con = null;
                try {
                    JSONObject jsonData = new JSONObject(submissionData);
                    // getString throws JSONException when a key is absent, which goes to the error
                    // callback before any connection opens; an empty submissionId is valid and
                    // selects the create path.
                    String submissionId = jsonData.getString("submissionId");
                    String appId = jsonData.getString("appId");
                    String workplaceId = jsonData.getString("workplaceId");

                    JSONObject jsonMetadata = new JSONObject(metadata);
                    // Missing keys default to a non-public app in region "IN", and "IN" maps to no
                    // suffix, so the base URL is used unchanged.
                    Boolean isPublicApp = jsonMetadata.optBoolean("isPublicApp", false);
                    String dataCenterRegion = jsonMetadata.optString("dataCenterRegion", "IN");

                    String baseUrl = productionStage ? NORBEVAN_APP_DATA_V2_SERVICE_BASE_URL_PROD : NORBEVAN_APP_DATA_V2_SERVICE_BASE_URL_PREPROD;
                    String regionalUrl = getRegionalUrl(baseUrl, dataCenterRegion);
                    // For a public app in region "EU" on production, the create call becomes the
                    // api-eu v2 base followed by "/public/createSubmission".
                    String finalBaseUrl = isPublicApp ? regionalUrl + "/public" : regionalUrl;

                    URL url = new URL(finalBaseUrl + NORBEVAN_APP_DATA_V2_SERVICE_SAVE_SUBMISSION);
                    // Any non-empty id, even one made only of spaces, selects editSubmission, and
                    // the URL built just above is discarded.
                    if (!submissionId.equals("")) {
                        logMessage("Detected edit submission for submissionId" + submissionId);
                        url = new URL(finalBaseUrl + NORBEVAN_APP_DATA_V2_SERVICE_EDIT_SUBMISSION);
                    }
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    con.setConnectTimeout(1 * 60 * 1000);
                    con.setReadTimeout(1 * 60 * 1000);
                    con.setRequestProperty("Content-Type", "application/json; utf-8");
                    con.setRequestProperty("Authorization", getAccessToken(bearerToken));
                    // Device model, package name, app version and OS release are sent as headers,
                    // so the body stays the caller's text exactly as given.
                    con.setRequestProperty("device", device);
                    con.setRequestProperty("browser", packageName);
                    con.setRequestProperty("browserVersion", appVersion);
                    con.setRequestProperty("os", "Android");
                    con.setRequestProperty("platform", "MOBILE_OFFLINE_PLUGIN");
                    con.setRequestProperty("osVersion", osVersion);
                    con.setRequestProperty("appId", appId);
                    // Unlike the other requests, workplaceId is sent even when empty, because here
                    // it comes from a required submission field.
                    con.setRequestProperty("workplaceId", workplaceId);
                    con.setDoOutput(true);

                    OutputStream os = con.getOutputStream();
                    // The raw submissionData bytes are posted, not jsonData.toString(), so key
                    // order and formatting reach the server as the caller wrote them.
                    byte[] input = submissionData.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);

                    int responseCode = con.getResponseCode();
                    BufferedReader responseReader;
                    if (responseCode >= 400 && con.getErrorStream() != null) {
                        responseReader = new BufferedReader(new InputStreamReader(con.getErrorStream(), StandardCharsets.UTF_8));
                    } else {
                        responseReader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
                    }
                    String responseLine;
                    StringBuilder response = new StringBuilder();
                    while ((responseLine = responseReader.readLine()) != null) {
                        response.append(responseLine.trim());
                    }

                    if (responseCode >= 400) {
                        error.apply(response.toString());
                    } else {
                        success.apply(response.toString());
                    }
                } catch (final IOException | JSONException e) {
                    error.apply(e.toString());
                    e.printStackTrace();
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * The model's fields are read on the worker thread after this method has returned, so region,
     * workplaceId and tracking values are those present when the thread runs.
     */
    void updateTrackingData(TrackingDataEntryModel data, final String bearerToken, final Function<String, String> success, final Function<String, String> error) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    String baseUrl = productionStage ? NORBEVAN_TRACKING_DATA_SERVICE_BASE_URL_PROD : NORBEVAN_TRACKING_DATA_SERVICE_BASE_URL_PREPROD;
                    String regionalUrl = getRegionalUrl(baseUrl, data.dataCenterRegion);
                    URL url = new URL(regionalUrl + NORBEVAN_TRACKING_DATA_SERVICE_UPSERT_DATA);
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "application/json; utf-8");
                    con.setRequestProperty("Authorization", getAccessToken(bearerToken));
                    if (data.workplaceId != null && !data.workplaceId.isEmpty()) {
                        con.setRequestProperty("workplaceId", data.workplaceId);
                    }
                    con.setDoOutput(true);

                    JSONObject jsonRequestBody = new JSONObject();

                    jsonRequestBody.put("trackingId", data.trackingId);
                    jsonRequestBody.put("appId", data.appId);
                    jsonRequestBody.put("fieldId", data.fieldId);
                    jsonRequestBody.put("submissionReferenceId", data.submissionReferenceId);
                    // The model's status field is sent under the key trackingStatus.
                    jsonRequestBody.put("trackingStatus", data.status);
                    // Wrapping coordinates in a JSONArray makes them serialise as a JSON array in
                    // the body.
                    jsonRequestBody.put("coordinates", new JSONArray(data.coordinates));
                    // The same fixed plugin version string is sent with every tracking upsert.
                    jsonRequestBody.put("pluginVersion", "3.9.87");

                    OutputStream os = con.getOutputStream();
                    byte[] input = jsonRequestBody.toString().getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);

                    StringBuilder response = new StringBuilder();
                    BufferedReader responseReader;
                    int responseCode = con.getResponseCode();
                    if (responseCode >= 400 && con.getErrorStream() != null) {
                        responseReader = new BufferedReader(new InputStreamReader(con.getErrorStream(), StandardCharsets.UTF_8));
                    } else {
                        responseReader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
                    }
                    String responseLine;
                    while ((responseLine = responseReader.readLine()) != null) {
                        response.append(responseLine.trim());
                    }

                    logMessage("Response from server for upserting tracking data " + response.toString());

                    if (responseCode >= 400) {
                        error.apply(response.toString());
                    } else {
                        success.apply(response.toString());
                    }
                } catch (final IOException | JSONException e) {
                    // Failures are also written through logMessage, so tracking errors land in
                    // LoggingService as well as reaching the error callback.
                    logMessage(e.getMessage());
                    e.printStackTrace();
                    error.apply(e.toString());
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Returns the given token unchanged when it has text; null or empty falls back to a fixed
     * non-empty string, so the Authorization header is never empty.
     */
    private String getAccessToken(String accessToken) {
        if (accessToken == null || accessToken.isEmpty()) {
            String NORBEVAN_DEFAULT_APP_ACCESS_TOKEN = "YOUR_DEFAULT_ACCESS_TOKEN";
            return NORBEVAN_DEFAULT_APP_ACCESS_TOKEN;
        } else {
            return accessToken;
        }
    }

    /**
     * Region codes are matched case-sensitively, so "eu" counts as unknown and gets no suffix. The
     * null check is needed because a switch on a null String throws NullPointerException.
     */
    private String getRegionalSuffix(String dataCenterRegion) {
        if (dataCenterRegion == null) {
            return "";
        }

        switch (dataCenterRegion) {
            case "EU":
                return "-eu";
            case "US":
                return "-us";
            case "AU":
                return "-au";
            // "IN_2" yields "-dev", which turns apiv2 into api-dev and preprod into preprod-dev.
            case "IN_2":
                return "-dev";
            // "IN", the empty string and any unlisted code all share this branch and get an empty
            // suffix.
            case "IN":
            default:
                return "";
        }
    }

    /**
     * Both replacements run on every base, but a production URL has no preprod segment and a
     * preprod URL no apiv2 segment, so only one takes effect. Example: "AU" on the preprod
     * tracking base turns preprod into preprod-au and keeps the /tracking-data path.
     */
    private String getRegionalUrl(String productionUrl, String dataCenterRegion) {
        String suffix = getRegionalSuffix(dataCenterRegion != null ? dataCenterRegion : "");
        // An empty suffix returns the input unchanged and skips both string scans.
        if (suffix.isEmpty()) {
            return productionUrl;
        }
        // Replace "apiv2" with "api-eu", "api-us", "api-au" etc for regional endpoints
        String regionalUrl = productionUrl.replace("apiv2", "api" + suffix);

        // Also replace "preprod" with "preprod-eu", "preprod-us", "preprod-au" etc
        regionalUrl = regionalUrl.replace("preprod", "preprod" + suffix);

        return regionalUrl;
    }

    /**
     * Writes to logcat first, then to LoggingService. Any exception from getting or using
     * LoggingService is caught and its message goes to logcat, so logging never breaks a request.
     * Called from the constructor and from worker threads alike.
     */
    private void logMessage(String message) {
        try {
            Log.d(TAG, "NorbevanServiceAccessor: " + message);
            LoggingService.getInstance(context).log(Log.DEBUG, TAG, message);
        } catch (Exception e) {
            Log.d(TAG, "NorbevanServiceAccessor: " + e.getMessage());
        }
    }

    /**
     * Runs synchronously on the caller's thread. A missing path, a non-directory or a failed
     * listing returns quietly with nothing uploaded. Files go in the order listFiles returns,
     * which is unspecified; subdirectories are skipped, and the first failure throws and leaves
     * the remaining files unsent.
     */
    void uploadLogFiles(String appId, String logsPath, String deviceId, String bearerToken, String dataCenterRegion) throws IOException {
        // Upload every file in the logs directory
        File directory = new File(logsPath);
        if (directory.exists() && directory.isDirectory()) {
            // The bucket name is built once per call and passed to each file's URL request as
            // fileStoragePrefix.
            String bucket = getRegionalBucketName("norbevan-offline-logs", dataCenterRegion);
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        // With appId "a1", deviceId "d7" and a file "log1.txt", the object name is
                        // "a1/d7/android/log1.txt".
                        String fileName = appId + "/" + deviceId + "/android/" + file.getName();
                        String contentType = "txt";

                        // The boolean result is ignored, since uploadFile either returns true or
                        // throws.
                        uploadFile(fileName, contentType, bucket, dataCenterRegion, file, bearerToken);
                    }
                }
            }
        }
    }

    /**
     * The two steps must run in this order, because the PUT needs the URL fetched first. Any
     * exception, including JSONException and runtime errors, is logged and rethrown as an
     * IOException naming the file, so uploadLogFiles needs to declare only IOException.
     */
    private boolean uploadFile(String fileName, String contentType, String bucket, String dataCenterRegion, File file, String bearerToken) throws IOException {
        try {
            // Step 1: Get pre-signed PUT URL from Norbevan backend
            String putUrl = getPreSignedPutUrl(fileName, contentType, bucket, dataCenterRegion, bearerToken);

            // Step 2: Upload file directly to S3 using the pre-signed URL
            return uploadFileToPresignedUrl(putUrl, contentType, file);
        } catch (Exception e) {
            logMessage("Error uploading file: " + file.getName() + " - " + e.getMessage());
            throw new IOException("Error uploading file: " + file.getName() + " - " + e.getMessage());
        }
    }

    /**
     * Streams the file in 8192-byte blocks so it is never held in memory whole. No Authorization
     * header is sent; the pre-signed URL carries the access. Returns true on any 2xx status and
     * throws otherwise, so it never returns false.
     */
    private boolean uploadFileToPresignedUrl(String putUrl, String contentType, File file) throws IOException {
        HttpURLConnection con = null;
        try {
            // Create HTTP connection to S3 pre-signed URL
            URL url = new URL(putUrl);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("PUT");
            con.setRequestProperty("Content-Type", contentType);
            con.setDoOutput(true);

            // Upload file content to S3
            try (FileInputStream fis = new FileInputStream(file);
                 OutputStream os = con.getOutputStream()) {

                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
            }

            int responseCode = con.getResponseCode();
            // Only 200 to 299 count as success; the response body is not read on either path.
            if (responseCode < 200 || responseCode >= 300) {
                String errorMessage = "File upload failed with response code: " + responseCode;
                logMessage(errorMessage);
                throw new IOException(errorMessage);
            }

            logMessage("File uploaded successfully: " + file.getName());
            return true;

        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Environment suffix comes before the region suffix. Example: "norbevan-offline-logs" in
     * preprod with "US" gives "norbevan-offline-logs-preprod-us"; in production with "IN" it stays
     * "norbevan-offline-logs".
     */
    private String getRegionalBucketName(String baseBucket, String dataCenterRegion) {
        // A null region becomes "" and so adds no suffix.
        String suffix = getRegionalSuffix(dataCenterRegion != null ? dataCenterRegion : "");
        String environmentSuffix = productionStage ? "" : "-preprod";
        return baseBucket + environmentSuffix + suffix;
    }

    /**
     * fileStoragePrefix receives the bucket name from uploadLogFiles. The result is the reply body
     * itself, used directly as the PUT target.
     */
    private String getPreSignedPutUrl(String fileName, String fileType, String fileStoragePrefix, String dataCenterRegion, String bearerToken) throws IOException, JSONException {
        String baseUrl = productionStage ? NORBEVAN_FILE_UPLOAD_SERVICE_BASE_URL_PROD : NORBEVAN_FILE_UPLOAD_SERVICE_BASE_URL_PREPROD;
        String regionalUrl = getRegionalUrl(baseUrl, dataCenterRegion);
        // Each parameter is URL-encoded, so "a1/d7/android/log1.txt" is sent as
        // a1%2Fd7%2Fandroid%2Flog1.txt; encode with a charset name can throw
        // UnsupportedEncodingException, an IOException, which the throws clause covers.
        String urlString = regionalUrl + GENERATE_FILE_UPLOAD_URL +
                "?fileName=" + URLEncoder.encode(fileName, "UTF-8") +
                "&fileType=" + URLEncoder.encode(fileType, "UTF-8") +
                "&fileStoragePrefix=" + URLEncoder.encode(fileStoragePrefix, "UTF-8");

        HttpURLConnection con = null;
        try {
            URL url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "text");
            con.setRequestProperty("Authorization", getAccessToken(bearerToken));

            // At status 400 and above the error stream is read and the method then throws with the
            // status and body included in the message.
            int responseCode = con.getResponseCode();
            BufferedReader responseReader;
            if (responseCode >= 400) {
                responseReader = new BufferedReader(new InputStreamReader(con.getErrorStream(), StandardCharsets.UTF_8));
            } else {
                responseReader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
            }
            String responseLine;
            StringBuilder response = new StringBuilder();
            // Trimming and joining the lines rejoins a URL split across lines and removes
            // whitespace around it before it is used for the PUT.
            while ((responseLine = responseReader.readLine()) != null) {
                response.append(responseLine.trim());
            }

            if (responseCode >= 400) {
                throw new IOException("Failed to get pre-signed URL. Status: " + responseCode + ", Response: " + response);
            }

            // The response should be the pre-signed URL directly
            return response.toString();

        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
