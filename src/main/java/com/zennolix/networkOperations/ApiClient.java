/*
 * Sends HTTP requests to the school portal through one shared OkHttpClient, built on first use,
 * and hands the outcome to an ApiCallback. execute builds the URL from the school code, or takes
 * apiName as a full URL for TINYURL requests. It enqueues the call and keeps it as activeCall so
 * cancel can stop it. Results arrive on OkHttp's callback thread: with the synchronous flag they
 * are passed on right there, otherwise they are posted to the activity's UI thread, and without an
 * activity nothing is delivered. A cancelled call gets no error or completion callback.
 */
package com.zennolix.networkOperations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.zennolix.activities.SplashScreen;

import app.prefs.UserPreferences;
import app.core.utils.Logger;

import java.io.IOException;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiClient {

    /**
     * Static, so every ApiClient shares one client with the same timeouts and connection pool;
     * getClient builds it on its first call.
     */
    private static OkHttpClient sharedClient;
    /**
     * The request is still enqueued when this is true; the flag only makes the callbacks run
     * directly on OkHttp's thread instead of being posted to the UI thread.
     */
    private boolean synchronous = false;
    /**
     * When true, a successful body is read and logged but no callback fires, not even onComplete.
     */
    private boolean discardResponse = false;
    private ErrorListener errorListener;
    private ApiCallback callback;
    /**
     * Null when the callback-only constructor is used; notifyError and deliverResponse then
     * deliver nothing unless synchronous is set.
     */
    private Activity activity;
    private RequestType requestType;
    /**
     * Holds only the most recent call started by execute, so cancel cannot reach an earlier one.
     */
    private Call activeCall;

    public ApiClient(Activity activity, final ApiCallback callback) {
        this.callback = callback;
        this.activity = activity;
    }


    public ApiClient(ApiCallback callback, boolean synchronous) {
        this.callback = callback;
        this.synchronous = synchronous;
    }

    /**
     * Appends five device fields to a form. String concatenation turns a null device id or token
     * into the text "null" instead of throwing.
     */
    public static void addDeviceParams(Context context, FormBody.Builder builder, UserPreferences prefs) {
        builder.add("device_type", "android");
        builder.add("device_id", prefs.getDeviceId() + "");
        builder.add("device_token", prefs.getDeviceToken() + "");
        builder.add("app_version", "1.8.44");
        builder.add("version_code", "119");
    }

    private static String describeBody(RequestBody requestBody) {
        return "";
    }

    /**
     * Calls onError and then onComplete. Outside synchronous mode both are posted through
     * runOnUiThread, and with no activity neither is called.
     */
    private void notifyError() {
        if (synchronous) {
            callback.onError();
            callback.onComplete();
        } else {
            if (activity != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !activity.isDestroyed()) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError();
                            callback.onComplete();
                        }
                    });
                } else {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError();
                            callback.onComplete();
                        }
                    });
                }
            }
        }
    }

    private void deliverTinyUrlResult(String response) {
        callback.onSuccess(response);
        callback.onComplete();
    }

    private void deliverResultApi17(String response) {
        callback.onSuccess(response);
        callback.onComplete();
    }

    private void deliverResultLegacy(String response) {
        callback.onSuccess(response);
        callback.onComplete();
    }

    /**
     * Synchronous mode calls onComplete before onSuccess, the reverse of the posted paths. On API
     * 17 and later a destroyed activity drops non-TINYURL results, while TINYURL results are still
     * posted.
     */
    private void deliverResponse(String response) {
        if (synchronous) {
            callback.onComplete();
            callback.onSuccess(response);
        } else {
            if (activity != null) {
                Runnable task = null;

                if (requestType == RequestType.TINYURL) {
                    task = () -> deliverTinyUrlResult(response);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (activity.isDestroyed()) return;

                        task = () -> deliverResultApi17(response);
                    } else {
                        task = () -> deliverResultLegacy(response);
                    }
                }


                activity.runOnUiThread(task);
            }
        }
    }

    public void cancel() {
        if (activeCall != null)
            activeCall.cancel();
    }

    /**
     * Connect timeout is 30 seconds and read and write timeouts are 1 minute; redirects are
     * followed and any system proxy is bypassed.
     */
    public OkHttpClient getClient() {
        if (sharedClient == null) {
            sharedClient = new OkHttpClient()
                    .newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(1, TimeUnit.MINUTES)
                    .writeTimeout(1, TimeUnit.MINUTES)
                    .followRedirects(true)
                    .proxy(Proxy.NO_PROXY)
                    .followSslRedirects(true)
                    .build();
        }
        return sharedClient;
    }

    public void setDiscardResponse(boolean discard) {
        this.discardResponse = discard;
    }

    /**
     * apiName is a path under the school's API base, or a full URL for TINYURL; requestBody is
     * ignored when get is true.
     */
    public void execute(String apiName, @NonNull String schoolCode, RequestBody requestBody,
                        boolean get, RequestType requestType) {
        this.requestType = requestType;
        Logger.log("https://" + schoolCode + ".school-portal.example/api/" + apiName);

        // An empty school code clears the session and restarts at SplashScreen instead of sending
        // anything. This branch uses activity, so it depends on the activity constructor having
        // been used.
        if (TextUtils.isEmpty(schoolCode)) {
            UserPreferences.getInstance(activity).clearSession();
            activity.startActivity(new Intent(activity, SplashScreen.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            return;
        }

        Request.Builder builder = new Request.Builder();

        if (requestType == RequestType.TINYURL) {
            builder.url(apiName);
        } else {
            // The system property school.api.url ("http://host:port/%s/api/", %s = school code)
            // points the app at another server.
            builder.url(String.format(System.getProperty("school.api.url", "https://%s.school-portal.example/api/"), schoolCode) + apiName);
        }

        if (get)
            builder.get();
        else
            builder.post(requestBody);

        Logger.log(describeBody(requestBody));

        activeCall = getClient().newCall(builder.build());
        // enqueue returns at once, and the callbacks below run later on OkHttp's dispatcher
        // thread.
        activeCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();

                // The error listener hears every transport failure, including cancellations, which
                // get no ApiCallback call.
                if (errorListener != null)
                    errorListener.onException(e);

                if (!call.isCanceled())
                    notifyError();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        // isSuccessful covers codes 200 to 299; string() reads the whole body and
                        // closes it.
                        String data = response.body().string();

                        Logger.log(data);

                        if (!discardResponse)
                            deliverResponse(data);

                    } else {
                        // A non-2xx response is closed to release its connection before an error
                        // is reported.
                        response.close();

                        if (!call.isCanceled())
                            notifyError();
                    }
                } catch (Exception ex) {
                    // In synchronous mode the callbacks run inside this try, so an exception
                    // thrown by onSuccess also ends in notifyError.
                    ex.printStackTrace();

                    if (!call.isCanceled())
                        notifyError();
                }
            }
        });
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * TINYURL makes execute use apiName as the full URL and lets its result reach a destroyed
     * activity; APP1 uses the school URL.
     */
    public enum RequestType {
        APP1, TINYURL
    }

    /**
     * Optional hook that receives the IOException of each failed call before onError is invoked.
     */
    public interface ErrorListener {
        void onException(Exception ex);
    }

}
