/*
 * Static HTTP helpers for server classes. It holds one shared OkHttpClient created on first use,
 * builds requests that become multipart form POSTs when a parameter is given, reads a whole
 * response as text, and streams a response body into a file. Calls go through execute(), so they
 * block the calling thread until the server answers.
 */
package kma.tellikma.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class BaseServer {

    static OkHttpClient okHttpClient;

    protected static OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            // The connection pool keeps up to 5 idle connections, each for 30 seconds.
            okHttpClient = new OkHttpClient.Builder()
                    .connectionPool(new ConnectionPool(5, 30, TimeUnit.SECONDS))
                    .build();
        }
        return okHttpClient;
    }

    protected static String getResponseString(Request request) throws Exception {
        // Try-with-resources closes the response once the body string has been read.
        try (Response response = getOkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    protected static Request getRequest(String url) {
        return getRequest(url, null, null);
    }

    protected static Request getRequest(String url, String param, String arg) {
        Request.Builder requestBuilder = new Request.Builder().url(url);
        // A POST is built only when both param and arg are non-null; otherwise the request is a
        // plain GET.
        if (param != null && arg != null) {
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(param, arg)
                    .build();
            requestBuilder.post(requestBody);
        }
        return requestBuilder.build();
    }

    protected static void salvestaFail(File file, Response response) throws Exception {
        // Any existing file is deleted first. The body is then copied in 1024-byte chunks until
        // read returns -1.
        if (file.exists())
            file.delete();
        try (InputStream is = response.body().byteStream();
             FileOutputStream fos = new FileOutputStream(file)) {
            byte[] b = new byte[1024];
            int read;
            while ((read = is.read(b)) != -1) {
                fos.write(b, 0, read);
            }
        }
    }
}
