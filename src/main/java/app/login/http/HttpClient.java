/*
 * Sends form-encoded POST and plain GET requests over HttpURLConnection and turns each response
 * into either a string or an ApiException. The shared instance picks its base address from a
 * server mode read once at construction. Both request methods share one lazily built static SSL
 * socket factory. Each returns the body on 200 and turns a 301, 302 or 303 into a small JSON
 * string or an error built from the Location header. For any other status it reads the error body
 * for a code and a message. Every opened connection is disconnected, and every exception is
 * rethrown after logging that depends on its type.
 */
package app.login.http;

import palm.id.auth.exception.ApiException;
import palm.id.auth.util.PalmIdHelper;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.gslb.GslbSdk;
import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.PalmID;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class HttpClient {
    /**
     * Read once when the instance is built and final, so the base address is fixed for the life of
     * the instance.
     */
    public final int serverMode = PalmConstants.SERVER_MODE;
    public static HttpClient instance;
    /**
     * Static, so both methods and every instance share it. It is set on the first HTTPS request
     * for which SslHelper yields a context. While it stays null, connections keep the platform's
     * default socket factory and host name verifier.
     */
    public static SSLSocketFactory sslSocketFactory;

    /**
     * Double-checked lazy creation: the second null check, made inside the lock, stops two threads
     * that both saw null from each building an instance.
     */
    public static HttpClient getInstance() {
        if (null == instance) {
            synchronized (HttpClient.class) {
                if (null == instance) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * Production is the default address. The dev, test and pre modes each swap in their own
     * address, and any other mode keeps production. The chosen address is passed to getDomain, and
     * that call's result is what gets returned.
     */
    public String getBaseUrl() {
        String baseUrl = "https://account.palm.tech";
        if (serverMode == PalmID.SERVER_DEV) {
            baseUrl = "https://dev-account.palm.tech";
        } else if (serverMode == PalmID.SERVER_TEST) {
            baseUrl = "https://test-account.palm.tech";
        } else if (serverMode == PalmID.SERVER_PRE) {
            baseUrl = "https://pre-account.palm.tech";
        }
        return GslbSdk.getDomain(baseUrl, true);
    }

    /**
     * Posts formData url-encoded to url with the caller's extra headers and returns the response
     * body on 200. Redirects without a code and other statuses end in an ApiException, and I/O and
     * parsing errors propagate after logging.
     */
    public final String doPost(String url, Map<String, String> headers, Map<String, Object> formData) throws Exception {
        HttpURLConnection connection = null;
        try {
            PalmIdHelper.logger.d("doPost url = " + url);
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection instanceof HttpsURLConnection) {
                // Because the factory is cached statically, SslHelper is consulted again only
                // while every earlier request got no context from it.
                if (sslSocketFactory == null) {
                    SSLContext sslContext = SslHelper.getSslContext();
                    if (sslContext != null) {
                        sslSocketFactory = sslContext.getSocketFactory();
                    }
                }
                if (sslSocketFactory != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
                    ((HttpsURLConnection) connection).setHostnameVerifier(SslHelper.hostnameVerifier);
                }
            }
            // These defaults are set before the caller's headers, so a caller header with the same
            // name overwrites them through setRequestProperty.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("accept", "*/*");
            // 设置重定向
            connection.setInstanceFollowRedirects(false);
            // Fill in headers sent by request
            if (null != headers && headers.size() > 0) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    // TextUtils.isEmpty is true for both null and "", so an entry with a missing
                    // key or value is silently left out.
                    if (TextUtils.isEmpty(entry.getKey()) || TextUtils.isEmpty(entry.getValue())) {
                        continue;
                    }
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            connection.setRequestMethod("POST");
            // 30 seconds each for reading and for connecting; a timeout surfaces as an exception
            // through the catch below.
            connection.setReadTimeout(30 * 1000);
            connection.setConnectTimeout(30 * 1000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Worked example: {"a": "x y", "b": 1} becomes "a=x+y&b=1". Only the first pair has no
            // leading "&", and pairs follow the map's iteration order. A null value is sent as the
            // text "null", and null formData sends an empty body.
            StringBuilder formDataBuilder = new StringBuilder();
            if (formData != null) {
                for (Map.Entry<String, Object> entry : formData.entrySet()) {
                    if (formDataBuilder.length() == 0) {
                        formDataBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                    } else {
                        formDataBuilder.append("&").append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                    }
                }
            }
            PalmIdHelper.logger.d("doPost formData = " + formDataBuilder.toString());
            // Write out params
            PrintWriter out = new PrintWriter(connection.getOutputStream());
            // URLEncoder output is pure ASCII, so the writer's default charset does not change the
            // bytes sent.
            out.write(formDataBuilder.toString());
            // Continue with the post
            out.flush();
            // Closing the writer ends the request body; getResponseCode then completes the
            // exchange and blocks until the status arrives or the read timeout hits.
            out.close();
            // Process the response
            int responseCode = connection.getResponseCode();
            PalmIdHelper.logger.d("doPost responseCode = " + responseCode);
            // Redirects are not followed, so a 301, 302 or 303 reaches the branch below, where the
            // Location header itself carries the result.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream input = connection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input, Charset.forName("UTF-8")));
                StringBuilder builder = new StringBuilder();
                String line;
                // readLine drops line terminators, so a multi-line body comes back joined into one
                // line with no newlines.
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                bufferedReader.close();
                input.close();
                return builder.toString();
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                String redirect = connection.getHeaderField("Location");
                // If the Location value cannot be parsed into a bundle, the result is ApiException
                // 40104 "unknown server error".
                Bundle redirectData = PalmIdHelper.parseRedirectBundle(redirect);
                if (redirectData != null) {
                    String code = redirectData.getString("code", null);
                    String state = redirectData.getString("state", null);
                    if (code != null) {
                        // For example, code "abc" with no state yields {"code":"abc"}, because
                        // JSONObject.put with a null value leaves the key out.
                        return new JSONObject().put("code", code).put("state", state).toString();
                    } else {
                        String errCode = redirectData.getString("errorCode", "");
                        int errorCode = 40104;
                        // Worked example: errorCode "40012" gives 40012, while "50001" or a
                        // missing value keeps 40104. A value such as "400x" makes parseInt throw
                        // NumberFormatException, which the catch below logs with its stack trace
                        // and rethrows.
                        if (errCode.startsWith("400"))
                            errorCode = Integer.parseInt(errCode);
                        throw new ApiException(errorCode, redirectData.getString("error_description"));
                    }
                } else {
                    throw new ApiException(40104, "unknown server error");
                }
            } else {
                // When the connection has no error stream, an empty stream stands in, so the
                // response is "" and the status stays the HTTP code with the default message.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), Charset.forName("UTF-8")));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                bufferedReader.close();
                String response = builder.toString();
                PalmIdHelper.logger.d("doPost response = " + response);
                String message = "unknown server error";
                try {
                    // A "code" key wins over "status". optInt keeps the HTTP status when the value
                    // is not numeric, and optString gives "" when "message" is absent. Example:
                    // HTTP 400 with {"status":401,"message":"bad"} throws ApiException(401,
                    // "bad"), while a non-JSON body keeps 400 and "unknown server error".
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("code")) {
                        responseCode = jsonObject.optInt("code", responseCode);
                        message = jsonObject.optString("message");
                    } else if (jsonObject.has("status")) {
                        responseCode = jsonObject.optInt("status", responseCode);
                        message = jsonObject.optString("message");
                    }
                } catch (Exception ignored) {
                }
                // Whatever message the body carried, 40055 is always reported as "token expired".
                if (responseCode == 40055) {
                    message = "token expired";
                }
                throw new ApiException(responseCode, message);
            }
        } catch (Exception e) {
            // An unknown host logs only its message and an ApiException is not logged; anything
            // else logs its full stack trace. All of them are rethrown unchanged.
            if (e instanceof UnknownHostException) {
                PalmIdHelper.logger.e(e.getMessage());
            } else if (!(e instanceof ApiException)) {
                PalmIdHelper.logger.e(Log.getStackTraceString(e));
            }
            throw e;
        } finally {
            // Runs after returns and throws alike, so no path leaves the connection open.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Mirrors doPost for GET requests: same SSL setup, header rules, timeouts and status handling,
     * but no request body is written.
     */
    public static String doGet(HttpClient client, String url, Map<String, String> headers, Map cookie) throws Exception {
        HttpURLConnection connection = null;
        try {
            PalmIdHelper.logger.d("doGet url = " + url);
            URL u = new URL(url);
            connection = (HttpURLConnection) u.openConnection();
            if (connection instanceof HttpsURLConnection) {
                // Fills the same static factory doPost uses, so whichever method makes the first
                // HTTPS request initializes it for both.
                if (sslSocketFactory == null) {
                    SSLContext sslContext = SslHelper.getSslContext();
                    if (sslContext != null) {
                        sslSocketFactory = sslContext.getSocketFactory();
                    }
                }
                if (sslSocketFactory != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
                    ((HttpsURLConnection) connection).setHostnameVerifier(SslHelper.hostnameVerifier);
                }
            }
            // As in doPost, defaults come first so caller headers with the same name replace them.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("accept", "*/*");
            // 设置重定向
            connection.setInstanceFollowRedirects(false);
            // Fill in headers sent by request
            if (null != headers && headers.size() > 0) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    // Entries whose key or value is null or "" are skipped.
                    if (TextUtils.isEmpty(entry.getKey())
                            || TextUtils.isEmpty(entry.getValue()))
                        continue;
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            connection.setRequestMethod("GET");
            connection.setReadTimeout(30 * 1000);
            connection.setConnectTimeout(30 * 1000);
            connection.setDoInput(true);
            // No body is written, so getResponseCode below opens the exchange directly.
            connection.setDoOutput(false);
            // Process the response
            int responseCode = connection.getResponseCode();
            PalmIdHelper.logger.d("doGet responseCode = " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream input = connection.getInputStream();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input, Charset.forName("UTF-8")));
                StringBuilder builder = new StringBuilder();
                String line;
                // The lines are joined without newlines, exactly as doPost does it.
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                bufferedReader.close();
                input.close();
                return builder.toString();
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                String redirect = connection.getHeaderField("Location");
                // Same redirect mapping as doPost: code and state become JSON, and otherwise an
                // errorCode starting with "400" is used, else 40104.
                Bundle redirectData = PalmIdHelper.parseRedirectBundle(redirect);
                if (redirectData != null) {
                    String code = redirectData.getString("code", null);
                    String state = redirectData.getString("state", null);
                    if (code != null) {
                        return new JSONObject().put("code", code).put("state", state).toString();
                    } else {
                        String errCode = redirectData.getString("errorCode", "");
                        int errorCode = 40104;
                        if (errCode.startsWith("400"))
                            errorCode = Integer.parseInt(errCode);
                        throw new ApiException(errorCode, redirectData.getString("error_description"));
                    }
                } else {
                    throw new ApiException(40104, "unknown server error");
                }
            } else {
                // With no error stream the body is "", so JSON parsing fails and the HTTP code and
                // default message are kept.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), Charset.forName("UTF-8")));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                bufferedReader.close();
                String response = builder.toString();
                PalmIdHelper.logger.d("doGet response = " + response);
                String message = "unknown server error";
                try {
                    // "code" takes precedence over "status", and a non-numeric value keeps the
                    // HTTP status.
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("code")) {
                        responseCode = jsonObject.optInt("code", responseCode);
                        message = jsonObject.optString("message");
                    } else if (jsonObject.has("status")) {
                        responseCode = jsonObject.optInt("status", responseCode);
                        message = jsonObject.optString("message");
                    }
                } catch (Exception ignored) {
                }
                // Forced to "token expired" for 40055, matching doPost.
                if (responseCode == 40055) {
                    message = "token expired";
                }
                throw new ApiException(responseCode, message);
            }
        } catch (Exception e) {
            // Same logging rule as doPost, and the exception is always rethrown.
            if (e instanceof UnknownHostException) {
                PalmIdHelper.logger.e(e.getMessage());
            } else if (!(e instanceof ApiException)) {
                PalmIdHelper.logger.e(Log.getStackTraceString(e));
            }
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
