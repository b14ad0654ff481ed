/*
 * Sends a JSON body by HTTP POST to the given endpoint, with the gateway token in a request
 * header. Only the response status is returned; any I/O failure gives a response with a null
 * status instead of an exception. Redirects are not followed, and the response body is read and
 * discarded before the connection is closed.
 */
package com.beldero.paymentgateway;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class HttpGatewayDetectionPoster implements GatewayDetectionPoster {
    /**
     * Connect and read timeouts in milliseconds. Exceeding either throws an IOException, which
     * becomes a null status.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;

    @NonNull
    @Override
    public DeliveryResponse post(
        @NonNull String endpoint,
        @NonNull String gatewayToken,
        @NonNull JSONObject body
    ) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // With redirects off, the request and its token header go only to the given endpoint,
            // and a 3xx comes back as the status.
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty(
                "x-beldero-gateway-token",
                gatewayToken
            );
            // The fixed length must be the UTF-8 byte count, not the character count. For example,
            // "é" is one character but two bytes.
            byte[] requestBody = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(requestBody.length);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(requestBody);
            outputStream.flush();
            outputStream.close();
            // If getResponseCode throws, control goes to the IOException handler, so no partial
            // status is ever returned.
            int statusCode = connection.getResponseCode();
            // Reading the body to the end lets the exchange complete before disconnecting. Errors
            // while draining are swallowed so they cannot replace the status already read.
            drainQuietly(connection);
            return new DeliveryResponse(statusCode);
        } catch (IOException error) {
            return new DeliveryResponse(null);
        } finally {
            if (connection != null) {
                // Runs on every path, including the IOException path, so the connection is always
                // released.
                connection.disconnect();
            }
        }
    }

    private static void drainQuietly(HttpURLConnection connection) {
        InputStream stream = null;
        try {
            // For status 400 and above the body is in the error stream, because getInputStream
            // throws for such codes. The error stream can be null, which the next check handles.
            stream = connection.getResponseCode() >= 400
                ? connection.getErrorStream()
                : connection.getInputStream();
            if (stream != null) {
                byte[] buffer = new byte[2048];
                while (stream.read(buffer) != -1) {
                    // Discard the response body.
                }
            }
        } catch (IOException ignored) {
            // Draining failures must not mask the HTTP status that was received.
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                    // Closing is best effort.
                }
            }
        }
    }
}
