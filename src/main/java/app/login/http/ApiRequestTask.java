/*
 * Runs one API call and reports its outcome through the callback. The call is a POST when form
 * data is present and otherwise a GET, both sent to the client's base address followed by the
 * path.
 */
package app.login.http;

import palm.id.auth.exception.ApiException;
import palm.id.auth.PalmIdImpl.ResultCallback;

import com.transsion.athenacust.AthenaCust;
import com.transsion.palmsdk.PalmID;

import java.util.Map;

public class ApiRequestTask implements Runnable {
    public final HttpClient client;
    public final Map<String, Object> formData;
    public final String path;
    public final Map<String, String> headers;
    public final HttpCallback<String> callback;
    public ApiRequestTask(HttpClient client, Map<String, Object> formData, String path, Map<String, String> headers, HttpCallback<String> callback) {
        this.client = client;
        this.formData = formData;
        this.path = path;
        this.headers = headers;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            String result;
            // Null and empty form data both fall back to a GET, which is sent with no cookie map.
            if (formData != null && formData.size() != 0) {
                result = client.doPost(client.getBaseUrl() + path, headers, formData);
            } else {

                result = HttpClient.doGet(client, client.getBaseUrl() + path, headers, null);
            }
            // The callback must be a PalmIdImpl.ResultCallback, because the failure path below
            // casts it as well.
            ResultCallback resultCallback = (ResultCallback) callback;
            PalmID.IPalmApiListener<String> listener = resultCallback.listener;
            if (listener != null) {
                listener.onSuccess(result);
            }
            // An exception thrown by the listener or by the tracking call lands in the catch
            // below, so the callback also receives a failure.
            resultCallback.trackParams.putString("result", "success");
            new AthenaCust("sdk_openapi_callback", 7710).trackCommon(resultCallback.trackParams, null).submit();
        } catch (Exception e) {
            // A server error keeps its own code and message, while any other exception is reported
            // as 40103 with that exception's message.
            if (e instanceof ApiException) {
                ((ResultCallback) callback).onFailure(((ApiException) e).errorCode, ((ApiException) e).errorMessage);
            } else {
                ((ResultCallback) callback).onFailure(40103, e.getMessage());
            }
        }
    }
}
