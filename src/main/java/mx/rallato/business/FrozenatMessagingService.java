/*
 * Keeps the push-messaging token and the user it is bound to in private preferences, and forwards
 * incoming messages only when they name the bound user. token returns the saved value at once and,
 * outside a retry window, asks the messaging library for a fresh one. A token that differs from
 * the saved one is stored by storeToken, which drops the owner, so bind must be called again for
 * the new token. Changes to the static fields and preferences are made while holding the class
 * lock.
 */
package mx.rallato.business;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Keeps the push token and the user it is bound to; messages for any other user are ignored. */
public final class FrozenatMessagingService extends FirebaseMessagingService {
    /**
     * True while a getToken request is pending, so calls do not overlap requests.
     */
    private static boolean requestingToken;
    /**
     * Elapsed-realtime moment before which no new request starts: one hour after a success, 15
     * seconds after a failure.
     */
    private static long retryTokenAt;

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("frozenat-push", Context.MODE_PRIVATE);
    }

    /**
     * A refreshed token reaches preferences only later through the listener, so the first call can
     * return an empty string.
     */
    static synchronized String token(Context context) {
        SharedPreferences prefs = settings(context);
        String saved = prefs.getString("token", "");
        long now = android.os.SystemClock.elapsedRealtime();
        if (!requestingToken && now >= retryTokenAt) {
            requestingToken = true;
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            messaging.setAutoInitEnabled(true);
            messaging.getToken().addOnCompleteListener(task -> {
                // The listener runs after this method has returned, so it takes the lock again
                // before touching the shared fields.
                synchronized (FrozenatMessagingService.class) {
                    requestingToken = false;
                    retryTokenAt =
                            android.os.SystemClock.elapsedRealtime()
                                    + (task.isSuccessful() ? 3_600_000 : 15_000);
                    if (task.isSuccessful()) storeToken(prefs, task.getResult());
                }
            });
        }
        return saved;
    }

    /**
     * Binds only a 36-character hex-and-hyphen id to the currently saved token. An empty or
     * outdated token returns false and records nothing.
     */
    static synchronized boolean bind(Context context, String userId, String token) {
        SharedPreferences prefs = settings(context);
        if (!userId.matches("[0-9a-fA-F-]{36}")
                || token.isEmpty()
                || !token.equals(prefs.getString("token", ""))) return false;
        prefs.edit().putString("owner", userId).apply();
        return true;
    }

    static synchronized void clear(Context context) {
        settings(context).edit().remove("owner").apply();
    }

    private static void storeToken(SharedPreferences prefs, String token) {
        if (token == null || token.equals(prefs.getString("token", ""))) return;
        // A new token clears the owner, because the previous binding belonged to the old token.
        prefs.edit().putString("token", token).remove("owner").apply();
    }

    @Override
    public void onNewToken(String token) {
        synchronized (FrozenatMessagingService.class) {
            storeToken(settings(this), token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        synchronized (FrozenatMessagingService.class) {
            SharedPreferences prefs = settings(this);
            String owner = prefs.getString("owner", "");
            String eventId = data.get("event_id");
            // Ignored unless an owner is bound, the message user_id equals it and event_id is 36
            // hex or hyphen characters; a missing kind is passed as an empty string.
            if (!owner.isEmpty()
                    && owner.equals(data.get("user_id"))
                    && eventId != null
                    && eventId.matches("[0-9a-fA-F-]{36}")) {
                String kind = data.getOrDefault("kind", "");
                BusinessActivity.postPortalNotice(this, kind, eventId);
            }
        }
    }
}
