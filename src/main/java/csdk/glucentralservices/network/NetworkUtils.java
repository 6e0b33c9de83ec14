/*
 * Static helpers for HTTP requests and byte copying. sendRequest and downloadIntoFile both open
 * connections through openConnection, which applies the method, the headers, a fixed 3-second
 * connect timeout and the caller's read timeout. It then connects and, for POST and PUT, writes
 * the body. Each caller then reads the status and turns an IOException into response code -1. In
 * its finally block it closes the stream and disconnects. copyIntoFile and readAsByteArrayAndClose
 * both move bytes through copyData.
 */
package csdk.glucentralservices.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

public class NetworkUtils {

    public static boolean isConnectionAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Returns false both when no network is active and when the active one is not connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * Sends a network request. The response is always attached to the returned
     * {@code NetworkResponse}; connection failures are returned in it with response code -1.
     */
    public static NetworkResponse sendRequest(String httpMethod, URL url, Map<String, String> headers, String requestBody, long timeoutMS) {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            // headers must be non-null, and so must requestBody for POST or PUT. The resulting
            // NullPointerException is not an IOException, so it escapes instead of becoming code
            // -1.
            connection = openConnection(httpMethod, url, headers, requestBody, timeoutMS);
            int responseCode = connection.getResponseCode();

            // Codes of 400 and up are read from the error stream. For example, a 404 still returns
            // its body with code 404 and no exception.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                in = connection.getErrorStream();
            } else {
                in = connection.getInputStream();
            }
            // An error answer without a body has no error stream, and gives an empty body.
            final byte[] body = in != null ? readAsByteArrayAndClose(in) : new byte[0];

            return new NetworkResponse(responseCode, body, null);
        }
        catch (IOException e) {
            // The body is null here, unlike the empty array returned for a reply without a body.
            return new NetworkResponse(-1, null, e);
        }
        finally {
            // Runs on every path, so the stream and connection are released even when reading
            // fails.
            close(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Downloads the resource at {@code url} and attempts to save to {@code dest}.
     * @return Returns a {@code NetworkResponse} with the http response code.
     * If the response code is &lt; 200 or &gt;= 300 it is NOT saved to the destination file.
     * Connection failures are returned with response code -1.
     */
    public static NetworkResponse downloadIntoFile(URL url, File dest, long timeoutMS) {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = openConnection("GET", url, Collections.<String,String>emptyMap(), null, timeoutMS);

            int responseCode = connection.getResponseCode();
            // Only codes 200 to 299 are saved. For example, a 304 or 404 returns that code and
            // writes no file. The body field is null on every return.
            if (responseCode < HttpURLConnection.HTTP_OK ||
                    responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                return new NetworkResponse(responseCode, null, null);
            }
            in = connection.getInputStream();
            // A failure partway through the copy leaves dest partly written and returns -1.
            copyIntoFile(in, dest);

            return new NetworkResponse(responseCode, null, null);
        }
        catch(IOException e) {
            return new NetworkResponse(-1, null, e);
        }
        finally {
            close(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static void copyData(@NonNull final InputStream in, @NonNull final OutputStream out) throws IOException {
        // Copies in 16 KiB chunks. read returns -1 only at end of stream, so a zero-byte read just
        // loops again. Neither stream is closed or flushed here.
        final byte[] buffer = new byte[16 * 1024];
        int bytesRead = 0;
        while ((bytesRead = in.read(buffer)) >= 0) {
            out.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Copies {@code in} into {@code f}.
     * @throws IOException on read or write failures.
     */
    public static void copyIntoFile(@NonNull final InputStream in, @NonNull File f) throws IOException {
        // Creates or truncates f before copying. out is closed even if the copy fails, while in is
        // left for the caller to close.
        OutputStream out = new FileOutputStream(f);
        try {
            copyData(in, out);
        }
        finally {
            out.close();
        }
    }

    /**
     * Connect timeout for every request, independent of the caller's timeoutMS, which only sets
     * the read timeout.
     */
    private static final int REQUEST_TIME_OUT_MS = 3000;

    private static HttpURLConnection openConnection(String httpMethod, URL url, Map<String, String> headers,
                                                    String requestBody, long timeoutMS) throws IOException {
        // Only "POST" and "PUT", matched case-sensitively, send a body.
        final boolean sendData = TextUtils.equals(httpMethod, "POST") || TextUtils.equals(httpMethod, "PUT");

        HttpURLConnection ret = (HttpURLConnection) url.openConnection();
        ret.setRequestMethod(httpMethod);
        for (Map.Entry<String, String> kv : headers.entrySet()) {
            ret.setRequestProperty(kv.getKey(), kv.getValue());
        }
        ret.setAllowUserInteraction(false);
        ret.setConnectTimeout(REQUEST_TIME_OUT_MS);
        // The cast keeps only the low 32 bits, so timeoutMS must fit in an int. A value of 0 means
        // no read timeout, and a negative result makes setReadTimeout throw
        // IllegalArgumentException.
        ret.setReadTimeout((int) timeoutMS);
        ret.setUseCaches(false);

        if (sendData) {
            // Output must be enabled before connect. The body is written as UTF-8 and the stream
            // is closed so that the response can be read afterwards.
            ret.setDoOutput(true);
            ret.connect();

            final OutputStream outputStream = ret.getOutputStream();
            try {
                outputStream.write(requestBody.getBytes("UTF-8"));
            } finally {
                outputStream.close();
            }
        } else {
            ret.connect();
        }

        return ret;
    }

    private static String readAsStringAndClose(InputStream in) throws IOException {
        Reader rdr = null;
        try {
            StringBuilder sb = new StringBuilder();
            final char[] buf = new char[1024];
            // Decodes as UTF-8 in 1024-char chunks; both the reader and in are closed even on
            // failure.
            rdr = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));

            for (int i; (i = rdr.read(buf)) >= 0; ) {
                sb.append(buf, 0, i);
            }

            return sb.toString();
        }
        finally {
            if (rdr != null) {
                rdr.close();
            }
            in.close();
        }
    }

    private static byte[] readAsByteArrayAndClose(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copyData(in, out);
            // Closing a ByteArrayOutputStream has no effect, so the returned array stays valid. in
            // is not closed here.
            return out.toByteArray();
        }
        finally {
            out.close();
        }
    }

    private static void close(@Nullable final Closeable c) {
        // Ignores null and swallows close errors, so it can run in finally blocks without
        // replacing an exception already thrown.
        if (c != null) {
            try {
                c.close();
            }
            catch (IOException e) {
                // Ignore
            }
        }
    }
}
