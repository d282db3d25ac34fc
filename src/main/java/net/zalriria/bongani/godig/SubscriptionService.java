/*
 * Runs topic subscription and token registration work on the IntentService worker thread, one
 * intent at a time. onHandleIntent dispatches on the intent action: subscribe and unsubscribe
 * first GET a registration token from the API for this installation id, then call GcmPubSub on
 * "/topics/" plus the extra, while send-token POSTs the installation id and the given token as
 * JSON. Only send-token has a static starter here. Network failures are printed and the work is
 * dropped, with no retry.
 */
package net.zalriria.bongani.godig;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SubscriptionService extends IntentService {
    private static final String ACTION_SUBSCRIBE = "net.example.app.services.action.SUBSCRIBE";
    private static final String ACTION_UNSUBSCRIBE = "net.example.app.services.action.UNSUBSCRIBE";
    private static final String ACTION_SENDTOKENANDAPPID = "net.example.app.services.action.SENDTOKENANDAPPID";

    /**
     * One extra serves every action: it holds the topic key for subscribe and unsubscribe, and the
     * registration token for send-token.
     */
    private static final String EXTRA_PARAM1 = "net.example.app.services.extra.PARAM1";

    /**
     * Only queues the intent; the POST runs later on the worker thread, so the caller never blocks
     * on the network.
     */
    public static void startSendTokenAndAppId(Context context, String token) {
        Intent intent = new Intent(context, SubscriptionService.class);
        intent.setAction(ACTION_SENDTOKENANDAPPID);
        intent.putExtra(EXTRA_PARAM1, token);
        context.startService(intent);
    }

    public SubscriptionService() {
        // The string names the worker thread that onHandleIntent runs on.
        super("SubscriptionsIntentService");
    }

    private void unsubscribe(String prefKey) {
        // The token comes from the server, not from the intent; when fetchToken returns null the
        // unsubscribe is skipped.
        String token = this.fetchToken(InstallationId.getInstallationId(this));
        if (token != null) unsubscribeFromTopic(prefKey,token);
    }

    private void sendRegistrationToken(String token) {
        sendAppIdRegistrationToken(InstallationId.getInstallationId(this), token);
    }

    private String fetchToken(String installationUUID){

        HttpClient httpClient = new DefaultHttpClient();
        // The base URL comes from the "api.url" system property, falling back to the built-in
        // default, and the installation id is appended as-is as the id query parameter.
        HttpGet httpGet = new HttpGet(System.getProperty("api.url", "http://api.example/api/AppID") + "?id="+ installationUUID);
        String responseString = null;
        BasicResponseHandler responseHandler = new BasicResponseHandler();

        try {
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");
            // BasicResponseHandler throws for a status of 300 or above, so a failed request leaves
            // responseString null.
            responseString = httpClient.execute(httpGet, responseHandler);
            Log.d("SubscriptionsService", "Response of GET token request " + responseString);

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // strip the surrounding quotes of the returned JSON string
        return responseString == null ? null : responseString.substring(1,responseString.length()-1);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and unrecognised actions fall through and do nothing.
        if (intent != null) {
            final String action = intent.getAction();
            final String param1 = intent.getStringExtra(EXTRA_PARAM1);
            if (ACTION_SUBSCRIBE.equals(action)) {
                subscribe(param1);

            } else if (ACTION_UNSUBSCRIBE.equals(action)) {
                unsubscribe(param1);
            } else if (ACTION_SENDTOKENANDAPPID.equals(action)) {
                sendRegistrationToken(param1);
            }
        }
    }
    /**
     * The server reply is only logged; the caller gets no result and nothing is retried.
     */
    private void sendAppIdRegistrationToken(String installationUUID, String token) {
        String result = this.registerApp(installationUUID, token);

        Log.d("SubscriptionsService", "sendAppIdRegistrationToken " + result);
    }

    private void unsubscribeFromTopic(String prefKey,String token) {
        com.google.android.gms.gcm.GcmPubSub pubSub = com.google.android.gms.gcm.GcmPubSub.getInstance(this);
        try {
            Log.d("SubscriptionsService", "unSubscribed From Topic " + prefKey);
            Log.d("SubscriptionsService", "Registration id  " + token);

            // The token is trimmed before use, and a key such as news becomes the topic path
            // /topics/news.
            pubSub.unsubscribe(token.trim(), "/topics/" + prefKey);
            Log.d("SubscriptionsService","done unSubscribed From Topic " + prefKey);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private void subscribe(String prefKey) {
        String token = this.fetchToken(InstallationId.getInstallationId(this));
        // Same token lookup as unsubscribe; a null token skips the subscribe.
        if (token != null) subscribeToTopic(prefKey,token);
    }
    private void subscribeToTopic(String prefKey,String token) {
        com.google.android.gms.gcm.GcmPubSub pubSub = com.google.android.gms.gcm.GcmPubSub.getInstance(this);
        try {

            Log.d("SubscriptionsService", "Subscribed To Topic " + prefKey);
            Log.d("SubscriptionsService", "Registration id  " + token);
            // The third argument passes no extras bundle to the subscription.
            pubSub.subscribe(token.trim(), "/topics/" + prefKey, null);

            Log.d("SubscriptionsService","done Subscribed To Topic " + prefKey);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }




    /**
     * POSTs to the same base URL with no query string and a JSON body of appId and
     * registrationToken, returning the response body or null.
     */
    private String registerApp(String appId,String token){

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(System.getProperty("api.url", "http://api.example/api/AppID"));
        JSONObject dict = new JSONObject();
        try {
            dict.put("appId", appId);
            dict.put("registrationToken", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity se= null;
        try {
            se = new StringEntity(dict.toString());
            Log.d("SubscriptionsService","registerApp se value "+ se.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httpPost.setEntity(se);

        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-type", "application/json");
        String responseString=null;
        BasicResponseHandler responseHandler = new BasicResponseHandler();
        try {
            // An IOException, including a status of 300 or above, leaves responseString null,
            // which is what gets logged and returned.
            responseString = httpClient.execute(httpPost, responseHandler);


        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("SubscriptionsService", "registerApp post response is " + responseString);
        return responseString;


    }
}
