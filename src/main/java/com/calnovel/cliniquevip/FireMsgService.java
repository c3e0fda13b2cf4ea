/*
 * Handles incoming push messages when the "push" preference is "on" and the message's brand equals
 * BuildConfig.BRAND. It parses the notification and data JSON strings from the payload, reports
 * the message to an analytics endpoint with a blocking HTTP GET using the first stored Userdata
 * token, then shows a notification that opens LoginActivity. The channel is created just before
 * each notification is posted. Exceptions are caught and logged rather than thrown, and a token
 * refresh is only logged.
 */
package com.calnovel.cliniquevip;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnovel.cliniquevip.Activity.Login.LoginActivity;
import com.calnovel.cliniquevip.DataModel.Authentification.Userdata;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FireMsgService extends FirebaseMessagingService {
    /**
     * Shared by createNotificationChannel and the notification builder; on API 26+ a notification
     * posted to a channel id that has not been created is not shown.
     */
    private static final String CHANNEL_ID = "com.calnovel.esteeclub_NOTIFICATION_CHANNEL";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        SharedPreferences pushPrefs = getSharedPreferences("push", MODE_PRIVATE);
        // Starts as an empty string rather than null, so the equals check below is simply false
        // when the preference was never written.
        String push = "";

        if (pushPrefs.getString("push", null) != null){
            push = pushPrefs.getString("push", null);
        }
        // Only a stored value of exactly "on" enables the handling; any other value, or none,
        // drops the message silently.
        if (push.equals("on")){
            try {
                String body ="";
                String title="";
                // This size check only gates logging; the lookups below run regardless, and a
                // missing "notification" or "data" entry makes the JSONObject constructor throw,
                // which the outer catch logs.
                if (remoteMessage.getData().size() > 0) {
                    Log.d("App", "Message data payload: " + remoteMessage.getData());
                }
                // Both "notification" and "data" arrive as JSON text inside string entries of the
                // data map, so they are parsed here by hand.
                String notification = remoteMessage.getData().get("notification");
                JSONObject notificationJson = new JSONObject(notification);
                // getString throws when a key is absent, so the message must carry title, body,
                // icon and sound, plus campaign, customer, brand, extra and param1 in the data
                // object, even though extra is not used afterwards.
                title = notificationJson.getString("title");
                body = notificationJson.getString("body");

                String data = remoteMessage.getData().get("data");
                String icon = notificationJson.getString("icon");
                String sound = notificationJson.getString("sound");
                JSONObject dataJson = new JSONObject(data);
                String campaign = dataJson.getString("campaign");
                String customer = dataJson.getString("customer");
                String brand = dataJson.getString("brand");
                String extra = dataJson.getString("extra");

                String param1 = dataJson.getString("param1");

                try {
                    // Other brands return here, before any network call or notification.
                    if (!BuildConfig.BRAND.equals(brand)){return;}
                    final SharedPreferences userdataPrefs = getSharedPreferences("Userdata", MODE_PRIVATE);
                    ArrayList<Userdata> userdataList = new ArrayList<Userdata>();
                    // The list is stored as Gson JSON; with nothing stored the list stays empty,
                    // userdataList.get(0) below throws IndexOutOfBoundsException, and the
                    // surrounding catch logs it, so neither the analytics call nor the
                    // notification happens.
                    String json = userdataPrefs.getString("Userdata", null);
                    if (json != null) {
                        Type type = new TypeToken<ArrayList<Userdata>>() {
                        }.getType();
                        List<Userdata> userdata = new Gson().fromJson(json, type);
                        userdataList.clear();
                        userdataList.addAll(userdata);
                    }
                    URL url = null;
                    // Permits all operations, network included, under the current thread's
                    // StrictMode policy, so that policy does not reject the blocking request
                    // below; the change stays in effect for this thread afterwards.
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    try {
                        // The message is rebuilt as JSON text from the token, body, icon, sound
                        // and data fields and URL-encoded as UTF-8 into the object parameter.
                        // Title is sent empty and extra as an empty object, whatever the message
                        // carried.
                        url = new URL("https://api.example/request/analytics/get_push_alytics.php?object=" +
                                URLEncoder.encode("{\n" +
                                "\"to\": \" "+ userdataList.get(0).getToken()+" \",\n" +
                                "\"notification\": {\n" +
                                "\"body\": \"" + body + "\",\n" +
                                "\"title\": \"\",\n" +
                                "\"icon\": \"" + icon + "\",\n" +
                                "\"sound\": \"" + sound + "\"\n" +
                                "},\n" +
                                "\"data\": {\n" +
                                "\"param1\": \"  " + param1 + "  \",\n" +
                                "\"campaign\": \"" + campaign + "\",\n" +
                                "\"customer\": \" " + customer + "  \",\n" +
                                "\"brand\": \"  " + brand + " \",\n" +
                                "\"extra\": {} \n" +
                                "}\n" +
                                "}", "UTF-8"));
                    } catch (MalformedURLException e) {
                        // On this path url stays null, so openConnection below throws a
                        // NullPointerException that the next catch logs, and the notification is
                        // still shown.
                        Log.d("App", e.getLocalizedMessage());

                    }

                    // The response is read only to be logged; network or read failures here are
                    // logged and do not stop the notification.
                    try {
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                        StringBuilder result = new StringBuilder();

                        try {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // Each line gets a trailing newline, so the substring below drops
                                // just the last one; for an empty response, substring(0, -1)
                                // throws and the catch below logs it, which skips disconnect.
                                result.append(line).append('\n');

                            }
                        } catch (IOException e) {
                            Log.d("App", e.getLocalizedMessage());

                        }
                        String response = result.toString();
                        Log.e("consulta", response.substring(0, response.length() - 1));

                        urlConnection.disconnect();
                    } catch (Exception e) {

                        Log.d("App", e.getLocalizedMessage());
                    }

                    Log.d("Msg", "Message received [" + remoteMessage + "]");

                    // Create Intent
                    Intent intent = new Intent(this, LoginActivity.class);
                    // With CLEAR_TOP, an existing LoginActivity in the task is brought forward and
                    // activities above it are finished.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Create PendingIntent
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 1410, intent,
                            PendingIntent.FLAG_ONE_SHOT);
                    // Runs for each message; creating a channel with an id that already exists
                    // does not add a second channel.
                    createNotificationChannel();
                    // Only an explicitly empty title gets this fallback, because a missing title
                    // key has already thrown above.
                    if(title.equals("")){
                        title = "Push Notification";
                    }

                    NotificationCompat.Builder notificationBuilder =
                            new NotificationCompat.Builder(this, CHANNEL_ID)
                                    .setSmallIcon(R.drawable.notification_icon)
                                    .setContentTitle(title)
                                    .setContentText(body)
                                    .setPriority(NotificationCompat.PRIORITY_MAX)
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntent);

                    NotificationManagerCompat notificationManager =
                            NotificationManagerCompat.from(this);
                    // The fixed id 1410 means a new message replaces any notification from this
                    // service that is still showing.
                    notificationManager.notify(1410, notificationBuilder.build());
                } catch (Exception e2) {
                    Log.d("App", e2.getLocalizedMessage());

                }

            } catch (Exception e) {
                Log.d("App", e.getLocalizedMessage());
            }
        }


    }

    /**
     * Registers CHANNEL_ID with IMPORTANCE_DEFAULT on API 26 and later; earlier versions have no
     * notification channels, so nothing is done there.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "com.calnovel.esteeclub", importance);
            channel.setDescription("Notification channel");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The new token is neither stored nor sent; onMessageReceived reads the token from the
     * Userdata preference instead.
     */
    @Override
    public void onNewToken(String s) {
        Log.d("App", "Refreshed token");
    }
}
