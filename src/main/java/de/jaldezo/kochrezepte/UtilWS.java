package de.jaldezo.kochrezepte;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.splunk.mint.Mint;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Web-service access: SOAP 1.1 calls, the connectivity check and the image URLs.
 */
public class UtilWS {

    private static final String NAMESPACE = "http://tempuri.org/";
    private static final String SERVICE_PATH = "/Service.asmx";
    private static final int TIMEOUT_MS = 30000;

    /**
     * The service's address (R.string.ws_base_url, no trailing slash). GlobalApplicationState sets
     * it in onCreate, because callWS gets no Context.
     */
    static String sServerUrl;

    public static String getServerUrl() { return sServerUrl; }

    /** Prefix of the recipe and step images; a relative image path is appended to it. */
    public static String getImageHost() { return sServerUrl + "/img/"; }

    /**
     * Calls a web-service method and returns its &lt;method&gt;Result element, or null on any failure
     * (no network, HTTP status other than 200, SOAP Fault, unreadable reply). The arguments
     * (false, 0, null) that every caller passes mean a plain call with the default timeout.
     * params holds PropertyInfo or ClsSimpleSoapParameter elements, or is null; credentials are
     * {userID, loginToken} and go out as the headers ucUser and ucToken.
     */
    public static SoapObject callWS(String method, ArrayList<?> params, boolean useCache, int timeout, Object envelope, String[] credentials) {
        HttpURLConnection conn = null;
        try {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soap:Body>"
                    + "<" + method + " xmlns=\"" + NAMESPACE + "\">");
            if (params != null) {
                for (Object p : params) {
                    String name;
                    Object value;
                    if (p instanceof PropertyInfo) {
                        name = ((PropertyInfo) p).getName();
                        value = ((PropertyInfo) p).getValue();
                    } else {
                        name = ((ClsSimpleSoapParameter) p).name;
                        value = ((ClsSimpleSoapParameter) p).value;
                    }
                    if (value == null) {
                        xml.append('<').append(name).append(" xsi:nil=\"true\"/>");
                    } else {
                        xml.append('<').append(name).append('>').append(escape(String.valueOf(value)))
                                .append("</").append(name).append('>');
                    }
                }
            }
            xml.append("</").append(method).append("></soap:Body></soap:Envelope>");
            byte[] body = xml.toString().getBytes("UTF-8");

            conn = (HttpURLConnection) new URL(sServerUrl + SERVICE_PATH).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setRequestProperty("SOAPAction", "\"" + NAMESPACE + method + "\"");
            conn.setRequestProperty("ucUser", credentials[0]);
            conn.setRequestProperty("ucToken", credentials[1]);
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            SoapObject response;
            try {
                response = SoapObject.readEnvelope(in);
            } finally {
                in.close();
            }
            // the <method>Response wrapper holds the <method>Result element; a result that is
            // only text leaves the wrapper as the (non-null) answer
            String resultName = method + "Result";
            if (response.hasProperty(resultName) && response.getProperty(resultName) instanceof SoapObject) {
                return (SoapObject) response.getProperty(resultName);
            }
            return response;
        } catch (Exception e) {
            Mint.logException(e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * True when a network connection is up. Otherwise a non-empty message is shown as a Toast,
     * posted to the main thread, since callers also run on worker threads.
     */
    public static boolean isConnctd(Context ctx, final String message) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                return true;
            }
            if (message != null && message.length() > 0) {
                final Context appContext = ctx.getApplicationContext();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (Exception e) {
            Mint.logException(e);
        }
        return false;
    }

    /**
     * The path of an image: "&lt;variant&gt;/&lt;mediaId&gt;/&lt;mediaId&gt;i.jpg", relative to
     * getImageHost(), or the full URL when absolute. A missing id gives "&lt;variant&gt;/0/0i.jpg".
     */
    public static String getImageUrlFromMediaID(String mediaId, String variant, boolean absolute) {
        String id = (mediaId == null || mediaId.trim().length() == 0) ? "0" : mediaId.trim();
        String path = variant + "/" + id + "/" + id + "i.jpg";
        return absolute ? getImageHost() + path : path;
    }

    /** The thumbnail of an image path: "...i.jpg" becomes "...t.jpg"; other paths stay as they are. */
    public static String getThumbNail(String path, boolean thumbnail) {
        if (path == null) {
            return "";
        }
        if (thumbnail && path.endsWith("i.jpg")) {
            return path.substring(0, path.length() - "i.jpg".length()) + "t.jpg";
        }
        return path;
    }

    /** The profile picture of a user: "userimages/&lt;userId&gt;_&lt;variant&gt;.jpg", as a full URL when absolute. */
    public static String getUserImageUrlFromUserID(String userId, int variant, boolean absolute) {
        String path = "userimages/" + userId + "_" + variant + ".jpg";
        return absolute ? sServerUrl + "/" + path : path;
    }
}
