/*
 * Builds a multipart/form-data body in memory for a Volley request. getBody writes each getParams
 * entry as a text part, then each getByteData entry as a file part, then the closing delimiter.
 * All of them use the boundary that getBodyContentType announces. Subclasses supply the content by
 * overriding getParams and getByteData. The response goes to the listener unparsed, with its cache
 * entry taken from the headers.
 */
package com.drabenia.driver.Helper;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A request that sends the text fields of getParams() and the files of getByteData() as one
 * multipart/form-data body, and hands the raw NetworkResponse to its listener.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {
    /**
     * Fixed once per request from the clock, so the Content-Type header and every delimiter in the
     * body carry the same value.
     */
    private final String boundary = "volley-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * The files to send, by field name. None unless overridden.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + this.boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Map<String, String> params = getParams();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // A text part is a delimiter line, its Content-Disposition header, a blank line,
                // then the value, with CRLF ending the part.
                write(body, "--" + this.boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n" + param.getValue() + "\r\n");
            }
        }
        // File parts always follow all text parts; a null map from the default getByteData writes
        // no file parts.
        Map<String, DataPart> data = getByteData();
        if (data != null) {
            for (Map.Entry<String, DataPart> part : data.entrySet()) {
                DataPart file = part.getValue();
                write(body, "--" + this.boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getKey() + "\"; filename=\"" + file.fileName + "\"\r\nContent-Type: " + file.type + "\r\n\r\n");
                // The file bytes go in unchanged between the part header and the CRLF that ends
                // the part.
                body.write(file.content, 0, file.content.length);
                write(body, "\r\n");
            }
        }
        // The closing delimiter carries two trailing dashes. It is written even with no parts, and
        // then it makes up the whole body.
        write(body, "--" + this.boundary + "--\r\n");
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream body, String text) {
        // Encoded as UTF-8, so a non-ASCII name or value takes more than one byte per character.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        body.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The raw response itself is the result; only its headers are read, to build the cache
        // entry.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        this.listener.onResponse(response);
    }

    /**
     * One file of the body: its name, bytes and MIME type.
     */
    public static class DataPart {
        final String fileName;
        final byte[] content;
        final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }
    }
}
