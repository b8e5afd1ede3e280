package de.jaldezo.kochrezepte;

import android.os.AsyncTask;

import com.splunk.mint.Mint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

/**
 * A multipart/form-data upload over HttpURLConnection. Parts are sent in the order they were
 * added; after send, getResponseBody holds the server's answer ("" when there was none).
 */
public class HttpMultipartClient {

    private final String mUrl;
    private String mRequestMethod = "POST";
    private final ArrayList<String[]> mHeaders = new ArrayList<String[]>();
    // each part: {kind ("file", "dbfile" or "field"), name, filename or value}
    private final ArrayList<String[]> mParts = new ArrayList<String[]>();
    private final ArrayList<Object> mPartSources = new ArrayList<Object>();
    private String mResponseBody = "";

    /** host without scheme, e.g. "127.0.0.1:18080"; path starting with "/". */
    public HttpMultipartClient(String host, String path, boolean https) {
        mUrl = (https ? "https://" : "http://") + host + path;
    }

    public void setRequestMethod(String method) {
        mRequestMethod = method;
    }

    public void addHeader(String name, String value) {
        mHeaders.add(new String[]{name, value});
    }

    /** A file part named "file"; the stream is read and closed by send. */
    public void addFile(String fileName, InputStream in, int length) {
        mParts.add(new String[]{"file", "file", fileName});
        mPartSources.add(in);
    }

    /**
     * A file part named after the image type ("recipeImage" or "stepImage") whose bytes send
     * takes from DB.LoadUploadImageAsByteArray(id, imageType), through the DB of the recipe
     * upload task it is given.
     */
    public void addDBFile(String fileName, String imageType, long id, int length) {
        mParts.add(new String[]{"dbfile", imageType, fileName});
        mPartSources.add(id);
    }

    public void addField(String name, String value) {
        mParts.add(new String[]{"field", name, value});
        mPartSources.add(null);
    }

    /**
     * Posts the parts. Reading a file part can throw IOException; a failed transfer leaves the
     * response body "".
     */
    public void send(AsyncTask<?, ?, ?> task) throws IOException {
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < mParts.size(); i++) {
            String[] part = mParts.get(i);
            StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n");
            byte[] content;
            if (part[0].equals("field")) {
                head.append("Content-Disposition: form-data; name=\"").append(part[1]).append("\"\r\n")
                        .append("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
                content = (part[2] == null ? "" : part[2]).getBytes("UTF-8");
            } else {
                head.append("Content-Disposition: form-data; name=\"").append(part[1])
                        .append("\"; filename=\"").append(part[2]).append("\"\r\n")
                        .append("Content-Type: image/jpeg\r\n\r\n");
                if (part[0].equals("file")) {
                    content = readAll((InputStream) mPartSources.get(i));
                } else {
                    content = ((UtilRecipeUpload.FotoUploadTask) task).mDB
                            .LoadUploadImageAsByteArray((Long) mPartSources.get(i), part[1]);
                    if (content == null) {
                        throw new IOException("no image data for " + part[2]);
                    }
                }
            }
            body.write(head.toString().getBytes("UTF-8"));
            body.write(content);
            body.write("\r\n".getBytes("UTF-8"));
        }
        body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setRequestMethod(mRequestMethod);
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            for (String[] h : mHeaders) {
                conn.setRequestProperty(h[0], h[1]);
            }
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setFixedLengthStreamingMode(body.size());
            OutputStream out = conn.getOutputStream();
            body.writeTo(out);
            out.close();
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            mResponseBody = in == null ? "" : new String(readAll(in), "UTF-8");
        } catch (IOException e) {
            Mint.logException(e);
            mResponseBody = "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public String getResponseBody() {
        return mResponseBody;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            return buf.toByteArray();
        } finally {
            in.close();
        }
    }
}
