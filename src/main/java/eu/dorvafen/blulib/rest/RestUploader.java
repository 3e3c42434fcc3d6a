package eu.dorvafen.blulib.rest;

import a.t;
import a.u;
import a.x;
import a.y;
import a.z;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.dorvafen.blulib.rest.model.RestStatus;
import eu.dorvafen.blulib.rest.model.UploadBatch;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Posts one UploadBatch as JSON and parses the reply into a RestStatus.
 */
public class RestUploader {
    private static String uploadPath = "/bluconsolerest/1.0/resources/nfcmeasurementbatch";
    public static final t JSON_MEDIA_TYPE = t.a("application/json; charset=utf-8");

    private static u httpClient = new u.a()
            .a(5, TimeUnit.MINUTES)
            .b(5, TimeUnit.MINUTES)
            .c(5, TimeUnit.MINUTES)
            .a();


    /**
     * serverAddress is joined directly to uploadPath, which starts with "/", so it should carry
     * scheme and host without a trailing slash.
     */
    public static RestStatus upload(UploadBatch uploadBatch, String serverAddress) throws IOException {
        Gson gson = new GsonBuilder().create();

        String json = gson.toJson(uploadBatch);

        y body = y.a(JSON_MEDIA_TYPE, json);
        String url = serverAddress + uploadPath;

        x request = new x.a()
                .a(url)
                .a(body)
                .a();

        // The response is closed in finally on both the return and the throw path. It stays null
        // only if the call itself threw.
        z response = null;
        try {
            response = httpClient.a(request).a();
            if (response.c()) {
                RestStatus sr = gson.fromJson(response.f().e(), RestStatus.class);
                return sr;
            } else {
                throw new IOException("HTTP response code: " + response.b());
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }
}
