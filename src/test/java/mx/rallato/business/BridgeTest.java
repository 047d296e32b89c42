/*
 * Drives the page-to-native message bridge end to end. Each test posts JSON requests the way the
 * portal page would, through Launch.post, and checks the single JSON reply. It also checks the
 * dialogs, toasts, started activities, notifications and evaluated JavaScript that a request
 * leaves behind. Replies echo the request id as replyTo and carry ok, plus an error text when
 * refused. Several tests depend on order within one launch, because the bridge keeps state between
 * requests: a pending file save, the zoom value, saved device settings and the fullscreen
 * preference.
 */
package mx.rallato.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends Launch {
    /**
     * Builds a request whose id is "r-" plus the type, so a getPrinters reply comes back with
     * replyTo "r-getPrinters". fields must be empty or start with a comma, because it is pasted
     * right after the type property and before the closing brace.
     */
    JSONObject ask(String type, String fields) throws Exception {
        return post("{\"id\":\"r-" + type + "\",\"type\":\"" + type + "\"" + fields + "}");
    }

    /**
     * Picks an entry of the latest list dialog by index, then drains the main looper so the work
     * posted by the click runs before the next assertion.
     */
    static void choose(int item) {
        dialog().clickOnItem(item);
        idle();
    }

    @Test
    public void repliesCarryReplyToAndOkAndRefuseWhatIsNotAllowed() throws Exception {
        // Comparing whole JSON strings also pins key order: replyTo first, then the handler's
        // fields, then ok, and for an unknown type ok false followed by the error text.
        assertEquals("{\"replyTo\":\"r-getPrinters\",\"printers\":[],\"ok\":true}",
                ask("getPrinters", "").toString());
        assertEquals("{\"replyTo\":\"r-nope\",\"ok\":false,\"error\":\"Esta función de Windows aún no está disponible en Android.\"}",
                ask("nope", "").toString());
        // A saveDeviceSettings request without settings fails with the JSON library's own
        // missing-key message, so parse errors reach the reply's error unchanged.
        assertEquals("No value for settings", ask("saveDeviceSettings", "").get("error"));
        // Requests from a frame other than the main one are refused for these screen-level
        // actions. getDisplayInfo from the same frame still succeeds, so the frame check depends
        // on the request type.
        for (String type : new String[]{"openAppSettings", "androidNoticeStatus"}) {
            assertEquals("Abre esta opción desde la pantalla principal.",
                    post(web, false, "{\"id\":\"f\",\"type\":\"" + type + "\"}").get("error"));
        }
        assertEquals(true, post(web, false, "{\"id\":\"f\",\"type\":\"getDisplayInfo\"}").get("ok"));
    }

    @Test
    public void settingsMenuOffersItsNineItems() throws Exception {
        Thread.sleep(200); // the launch's update check, with no portal here, ends
        // Draining the looper runs whatever that check posted back, so the next dialog read here
        // is the settings menu.
        idle();
        ask("openAppSettings", "");
        // Choosing an entry closes the menu, so the loop below reopens it before each of items 1
        // to 8.
        assertEquals(9, dialog().getItems().length);
        // A page other than home is loaded first, so that item 0 can be seen sending the view back
        // to the portal home once its confirmation button is pressed.
        web.loadUrl("https://portal.example/pos");
        choose(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PortalPolicy.HOME, shadowOf(web).getLastLoadedUrl());
        // Expected titles of the dialog each item opens. Item 8 shows the app name with its
        // version, and null marks items whose effect is checked after the loop or not at all.
        String[] expected = {null, null, "Impresión", null, "Tamaño de pantalla", null, null, null, "Mayoristas 0.2.16"};
        for (int item = 1; item < 9; item++) {
            ask("openAppSettings", "");
            choose(item);
            if (expected[item] != null) assertEquals(expected[item], dialog().getTitle());
        }
        shadowOf(activity).getNextStartedActivity(); // the newest start: item 7's permission prompt
        // Popping once more reaches the earlier start: an intent carrying the portal home URI,
        // opened outside the WebView.
        assertEquals(Uri.parse(PortalPolicy.HOME), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // One item starts a manual update check and announces it with a toast.
        assertTrue(ShadowToast.showedToast("Buscando actualizaciones…"));
        // The test reads the preference with true as fallback, so false proves that one item wrote
        // fullscreen off. The menu's fourth entry then offers "Pantalla completa" to turn it back
        // on.
        assertFalse(activity.getPreferences(0).getBoolean("fullscreen", true));
        ask("openAppSettings", "");
        assertEquals("Pantalla completa", dialog().getItems()[3]);
        // Item 2 opens the printing dialog, and its first entry makes the page print, seen as a
        // print() call in the last evaluated script.
        choose(2);
        choose(0);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(".print()"));
    }

    @Test
    public void saveFileWritesThePickedDocumentOneAtATime() throws Exception {
        // NO_WRAP keeps the Base64 on one line, so it can be pasted into the JSON string without
        // escaping.
        String data = Base64.encodeToString("a,b\n1,2".getBytes(), Base64.NO_WRAP);
        String fields = ",\"base64\":\"" + data + "\",\"name\":\"a/b.csv\",\"mime\":\"text/csv\"";
        // The first save opens the system document picker and replies at once with picker_opened,
        // instead of waiting for the file.
        assertEquals(true, ask("saveFile", fields).get("picker_opened"));
        // Only one save may be pending, so a second request made before the picker returns is
        // refused.
        assertEquals("Termina de guardar el archivo anterior.", ask("saveFile", fields).get("error"));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The slash in the requested name becomes an underscore in the title suggested to the
        // picker.
        assertEquals("a_b.csv", picker.getStringExtra(Intent.EXTRA_TITLE));
        // Cancelling clears the pending save, which is why the next saveFile is accepted and can
        // then be completed with RESULT_OK.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        ask("saveFile", fields);
        File target = new File(activity.getCacheDir(), "export.csv");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        // The bytes are written in the background, so the test waits for the success toast before
        // reading the file.
        until(() -> "Archivo guardado.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("a,b\n1,2", Files.readString(target.toPath()));
        // 10485761 bytes is one byte over 10 × 1024 × 1024 = 10485760, the smallest payload the 10
        // MB limit must refuse.
        String big = Base64.encodeToString(new byte[10485761], Base64.NO_WRAP);
        assertEquals("El archivo supera 10 MB.", ask("saveFile", ",\"base64\":\"" + big + "\"").get("error"));
    }

    @Test
    public void zoomStepsClampAndSettingsAreKept() throws Exception {
        // Zoom moves in steps of 0.05 from 1.0 and is clamped to 0.7 through 1.4. setZoom 2 gives
        // 1.4, a further zoomIn stays at 1.4, and setZoom 0.1 gives 0.7.
        assertEquals(1.05, ask("zoomIn", "").getDouble("value"), 1e-9);
        assertEquals(1.0, ask("zoomOut", "").getDouble("value"), 1e-9);
        assertEquals(1.4, ask("setZoom", ",\"value\":2").getDouble("value"), 1e-9);
        assertEquals(1.4, ask("zoomIn", "").getDouble("value"), 1e-9);
        assertEquals(0.7, ask("setZoom", ",\"value\":0.1").getDouble("value"), 1e-9);
        assertEquals(1.0, ask("zoomReset", "").getDouble("value"), 1e-9);
        // With autoScale off, the saved screenScale of 1.25 is applied to the page at once, seen
        // as current_scale in the evaluated script. getDeviceSettings then returns the stored
        // values.
        ask("saveDeviceSettings", ",\"settings\":{\"autoScale\":false,\"screenScale\":1.25,\"paper\":80}");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"current_scale\":1.25"));
        JSONObject settings = ask("getDeviceSettings", "").getJSONObject("settings");
        assertEquals(80, settings.getInt("paper"));
        assertEquals(1.25, settings.getDouble("screenScale"), 1e-9);
        ask("openAppSettings", "");
        // Item 4 is the screen-size list. With 1.25 saved, position 7 is checked, and choosing
        // position 3 sets current_scale to 0.85.
        choose(4);
        assertEquals(7, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
        choose(3);
        assertEquals(0.85, ask("getDisplayInfo", "").getJSONObject("display").getDouble("current_scale"), 1e-9);
        // detectScreen answers 1.0 on the default test screen. The 960 by 600 dp screen in the
        // next test gives 0.75.
        assertEquals(1.0, ask("detectScreen", "").getDouble("value"), 1e-9);
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp")
    public void automaticScaleFollowsTheScreen() throws Exception {
        JSONObject display = ask("detectScreen", "").getJSONObject("display");
        assertEquals(0.75, display.getDouble("current_scale"), 1e-9);
        assertTrue(display.getBoolean("auto_scale"));
    }

    @Test
    public void identityIsStableAcrossLaunchesAndFullscreenIsKept() throws Exception {
        // install_id must survive a relaunch, and app_version matches the version shown in the
        // settings menu.
        JSONObject identity = ask("getAppIdentity", "");
        assertEquals("0.2.16", identity.get("app_version"));
        launch();
        assertEquals(identity.get("install_id"), ask("getAppIdentity", "").get("install_id"));
        // setFullscreen without a value counts as false, and toggleFullscreen inverts the current
        // state. The last stored value is false, so after the relaunch a toggle gives true.
        assertEquals(false, ask("setFullscreen", ",\"value\":false").get("fullscreen"));
        assertEquals(true, ask("toggleFullscreen", "").get("fullscreen"));
        assertEquals(false, ask("toggleFullscreen", "").get("fullscreen"));
        assertEquals(true, ask("setFullscreen", ",\"value\":true").get("fullscreen"));
        assertEquals(false, ask("setFullscreen", "").get("fullscreen"));
        launch();
        assertEquals(true, ask("toggleFullscreen", "").get("fullscreen"));
    }

    /**
     * Hands a push intent straight to a freshly created messaging service. Extras come as name,
     * value pairs, and each delivery gets its own random message id.
     */
    static void deliver(String action, String... extras) {
        Intent intent = new Intent(action).putExtra("google.message_id", "m-" + Math.random());
        for (int index = 0; index < extras.length; index += 2) intent.putExtra(extras[index], extras[index + 1]);
        Robolectric.buildService(FrozenatMessagingService.class).create().get().handleIntent(intent);
        idle();
    }

    @Test
    public void noticesFollowPermissionTokenAndBoundUser() throws Exception {
        NotificationManager notices = activity.getSystemService(NotificationManager.class);
        // Before the permission is granted, the status is not allowed and the token is empty.
        assertEquals(false, ask("androidNoticeStatus", "").get("allowed"));
        assertEquals("", ask("androidNoticeToken", "").get("token"));
        // The offer asks for POST_NOTIFICATIONS. Once it is granted, the permission result makes
        // the page receive the fzn-android-notice-permission event.
        ask("androidNoticeOffer", "");
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The result arrays are empty, so the outcome comes from the permission state granted just
        // above.
        activity.onRequestPermissionsResult(405, new String[0], new int[0]);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("fzn-android-notice-permission"));
        assertEquals(true, ask("androidNoticeStatus", "").get("allowed"));
        // A local post is accepted for chat but refused for promo, leaving exactly one
        // notification.
        assertEquals(true, ask("androidNoticePost", ",\"kind\":\"chat\"").get("posted"));
        assertEquals(false, ask("androidNoticePost", ",\"kind\":\"promo\"").get("posted"));
        assertEquals(1, shadowOf(notices).size());
        // A new-token push stores the token that androidNoticeToken hands out afterwards.
        deliver("com.google.firebase.messaging.NEW_TOKEN", "token", "tok-1");
        assertEquals("tok-1", ask("androidNoticeToken", "").get("token"));
        String user = "0c8a3b9e-1d2f-4a5b-8c7d-6e5f4a3b2c1d";
        // Binding requires the token the device currently holds: tok-0 is refused and tok-1
        // accepted.
        assertEquals(false, ask("androidNoticeBind", ",\"user\":\"" + user + "\",\"token\":\"tok-0\"").get("bound"));
        assertEquals(true, ask("androidNoticeBind", ",\"user\":\"" + user + "\",\"token\":\"tok-1\"").get("bound"));
        String event = "9f8e7d6c-5b4a-4321-9876-0fedcba98765";
        // A message for another user is dropped. One for the bound user is shown, tagged
        // frozenat-order, with the event id's hashCode as its id and the order title.
        deliver("com.google.android.c2dm.intent.RECEIVE", "user_id", "someone-else", "event_id", event, "kind", "order");
        assertEquals(1, shadowOf(notices).size());
        deliver("com.google.android.c2dm.intent.RECEIVE", "user_id", user, "event_id", event, "kind", "order");
        assertEquals("Pedido actualizado", shadowOf(notices).getNotification("frozenat-order", event.hashCode())
                .extras.getString("android.title"));
        // Clearing removes every shown notice, and the test expects nothing from a later chat push
        // that reuses the same event id.
        ask("androidNoticeClear", "");
        assertEquals(0, shadowOf(notices).size());
        deliver("com.google.android.c2dm.intent.RECEIVE", "user_id", user, "event_id", event, "kind", "chat");
        assertEquals(0, shadowOf(notices).size());
    }
}
