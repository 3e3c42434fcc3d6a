/*
 * Sends an UploadBatch to a server as JSON in an HTTP POST and decodes the reply into a
 * RestStatus. The call blocks its thread, using one shared client whose timeouts are each five
 * minutes.
 */
package eu.dorvafen.blulib.rest;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.dorvafen.blulib.rest.model.RestStatus;
import eu.dorvafen.blulib.rest.model.UploadBatch;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class RestUploader {
    private static String uploadPath = "/bluconsolerest/1.0/resources/nfcmeasurementbatch";
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private static OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.MINUTES)
            .readTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(5, TimeUnit.MINUTES)
            .build();


    public static RestStatus upload(UploadBatch uploadBatch, String serverAddress) throws IOException {
        Gson gson = new GsonBuilder().create();

        String json = gson.toJson(uploadBatch);

        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);
        // The path starts with a slash and is appended as is, so serverAddress should hold scheme
        // and host without a trailing slash.
        String url = serverAddress + uploadPath;

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        Response response = null;
        try {
            response = httpClient.newCall(request).execute();
            // Any non-2xx status becomes an IOException carrying the code, and the finally block
            // closes the response on every path.
            if (response.isSuccessful()) {
                return gson.fromJson(response.body().string(), RestStatus.class);
            } else {
                throw new IOException("HTTP response code: " + response.code());
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }
}
