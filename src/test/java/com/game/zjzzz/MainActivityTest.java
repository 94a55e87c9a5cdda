/*
 * Drives MainActivity's Unity-facing methods on a fresh activity per test and checks what they
 * return, what they start, what they write to disk and what they send to Unity. Messages to Unity
 * are read back from the log under tag UnityPlayer as GameObject.Method text, so tests compare the
 * last entries or the count before and after a call. IMGSAVE_PATH is a static shared by all tests,
 * so each test points it at its own temporary folder after setup. Dialog-driven features press the
 * latest AlertDialog's button and then run the main looper before reading results.
 */
package com.game.zjzzz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.amap.api.location.AMapLocation;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * A new folder per test, removed afterwards; files the activity writes land here.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;

    /** What reached the Unity stand-in, as "GameObject.Method message". */
    static List<String> unityMessages() {
        List<String> sent = new ArrayList<>();
        // The whole log is read each time, so callers take the size before a call to tell which
        // messages are new.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) sent.add(item.msg);
        return sent;
    }

    @Before
    public void start() {
        // setup drives create, start and resume, so startup messages are already in the log when a
        // test begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Set after setup, since startup can assign this static itself, as startAndLifecycle
        // checks.
        MainActivity.IMGSAVE_PATH = tmp.getRoot().getPath();
    }

    private void idle() {
        // Runs only tasks already queued on the main looper; work posted from another thread must
        // be queued before this call to run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] pngBytes(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB_8888 bitmap encoded as PNG; only its size matters to the tests.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private File png(int width, int height) throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), pngBytes(width, height));
        return file;
    }

    private void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void startAndLifecycle() {
        // Emptied so the assertion below sees the path that startup assigns.
        MainActivity.IMGSAVE_PATH = "";
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup().pause();
        assertEquals("/mnt/sdcard/Android/data/com.game.zjzzz/files", MainActivity.IMGSAVE_PATH);
        List<String> sent = unityMessages();
        // The last two messages are OnResume from setup and OnPause from pause, each with an empty
        // text after the space.
        assertEquals("GameManager.OnResume ", sent.get(sent.size() - 2));
        assertEquals("GameManager.OnPause ", sent.get(sent.size() - 1));

        started.resume();
        // Resuming appends exactly one new message, OnResume again, at index sent.size().
        assertEquals("GameManager.OnResume ", unityMessages().get(sent.size()));
        // Back pressed as a down and up pair is expected to finish the activity.
        started.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        started.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(started.get().isFinishing());
    }

    @Test
    public void launchDataIsOneShotAndOnlyFromView() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("zjzzz://open?room=12&seat=3"));
        MainActivity launched = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        assertEquals("room=12&seat=3", launched.getLaunchData());
        // A second read gives an empty string, because the first call consumes the launch data.
        assertEquals("", launched.getLaunchData());

        // The same kind of URI under ACTION_SEND yields nothing, so only VIEW launches carry data.
        Intent other = new Intent(Intent.ACTION_SEND, Uri.parse("zjzzz://open?room=12"));
        assertEquals("", Robolectric.buildActivity(MainActivity.class, other).setup().get().getLaunchData());
    }

    @Test
    public void locationFromTheAMapClient() {
        // Starting the activity is expected to start the AMap location service, so the first
        // started service is the one checked.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.amap.api.location.APSService", service.getComponent().getClassName());
        // Before any fix the coordinates read exactly 0 and the address reads empty.
        assertEquals(0, activity.GetLongitude(), 0);
        assertEquals(0, activity.GetLatitude(), 0);
        assertEquals("", activity.GetLbsAddress());

        AMapLocation fix = new AMapLocation("gps");
        fix.setLongitude(116.39);
        fix.setLatitude(39.9);
        fix.setAddress("Beijing");
        // The listener is called directly with a fix; the location client is not involved.
        activity.locationListener.onLocationChanged(fix);
        assertEquals(116.39, activity.GetLongitude(), 0);
        assertEquals(39.9, activity.GetLatitude(), 0);
        assertEquals("Beijing", activity.GetLbsAddress());
    }

    @Test
    public void locationKeepsOldValuesOnAFailedFixAndOnNull() {
        AMapLocation failed = new AMapLocation("lbs");
        // A fix with an error code must overwrite nothing, even though it carries longitude 1, and
        // a null fix must not throw.
        failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION);
        failed.setLongitude(1);
        activity.locationListener.onLocationChanged(failed);
        activity.locationListener.onLocationChanged(null);
        assertEquals(0, activity.GetLongitude(), 0);
        assertEquals("", activity.GetLbsAddress());
    }

    @Test
    public void networkState() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // WiFi active gives 1, mobile active gives 0, and no active network also gives 0.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, activity.GetWiFiConnect());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(0, activity.GetWiFiConnect());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, activity.GetWiFiConnect());

        // WiFiChange is static and reports to Unity as 1 or 0.
        MainActivity.WiFiChange(true);
        MainActivity.WiFiChange(false);
        List<String> sent = unityMessages();
        assertEquals("GameManager.WiFiChange 1", sent.get(sent.size() - 2));
        assertEquals("GameManager.WiFiChange 0", sent.get(sent.size() - 1));
    }

    @Test
    public void batteryStateMappingAndRawLevel() {
        // Each pair is a battery status and the state BatteryState should give: charging 1, full
        // 2, discharging and not charging 0, unknown -1.
        int[][] statusToState = {
                {BatteryManager.BATTERY_STATUS_CHARGING, 1}, {BatteryManager.BATTERY_STATUS_FULL, 2},
                {BatteryManager.BATTERY_STATUS_DISCHARGING, 0}, {BatteryManager.BATTERY_STATUS_NOT_CHARGING, 0},
                {BatteryManager.BATTERY_STATUS_UNKNOWN, -1}};
        for (int[] pair : statusToState) {
            // Each sticky broadcast replaces the one before, so every round reads its own status.
            activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_STATUS, pair[0]).putExtra(BatteryManager.EXTRA_LEVEL, 57)
                    .putExtra(BatteryManager.EXTRA_SCALE, 200));
            assertEquals(pair[1], activity.BatteryState());
        }
        // Level 57 with scale 200 still gives 57, so the raw level is reported rather than a
        // percentage, which would be 28.
        assertEquals(57, activity.BatteryLevel());
    }

    @Test
    public void packageAndDeviceInfo() throws Exception {
        assertEquals("com.game.zjzzz", activity.GetPackagerName());
        // Expected as versionCode|versionName of the installed package, here 1 and 1.0.
        assertEquals("1|1.0", activity.GetVersionInfo("com.game.zjzzz"));
        assertEquals(1, activity.CheckIsInstall("com.game.zjzzz"));
        assertEquals("official", activity.GetMetaData("CHANNEL"));
        // An absent meta-data key gives null, not an empty string.
        assertNull(activity.GetMetaData("NO_SUCH_KEY"));
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
        assertEquals("861234567890123", activity.GetPhoneIMEI());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, activity.getWebViewWidth());
        assertFalse(activity.checkDeviceHasNavigationBar());
        assertTrue(activity.isHaveRecordPermission());
    }

    @Test
    public void packageLookupsOfAMissingPackage() {
        // A package that is not installed reads 0|0 and 0 instead of throwing.
        assertEquals("0|0", activity.GetVersionInfo("com.example.absent"));
        assertEquals(0, activity.CheckIsInstall("com.example.absent"));
    }

    @Test
    public void voiceRecording() {
        // Stopping before any start must send nothing to Unity.
        activity.AudioRecordInit(tmp.getRoot().getPath());
        activity.AudioRecordStop();
        assertTrue(unityMessages().stream().noneMatch(m -> m.contains("AudioRecordResult")));
        activity.AudioRecordStart();
        activity.AudioRecordStop();
        // A finished recording lands in the init folder under the fixed name u3d_audio_record.amr,
        // and its absolute path goes to AudioRecordResult.
        File record = new File(tmp.getRoot(), "u3d_audio_record.amr");
        assertTrue(record.exists());
        List<String> sent = unityMessages();
        assertEquals("GameManager.AudioRecordResult " + record.getAbsolutePath(), sent.get(sent.size() - 1));

        activity.AudioRecordStart();
        // Cancel after start sends no message: the count stays where it was after the first stop.
        activity.AudioRecordCancel();
        assertEquals(sent.size(), unityMessages().size());
    }

    @Test
    public void voiceSaveAndPlay() throws Exception {
        activity.AudioRecordInit(tmp.getRoot().getPath());
        byte[] voice = {'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3};
        activity.AudioRecordSave(voice, "friend.amr");
        File saved = new File(tmp.getRoot(), "friend.amr");
        // The saved file must hold exactly the bytes given.
        assertArrayEquals(voice, Files.readAllBytes(saved.toPath()));

        assertEquals(0, activity.AudioIsPlaying());
        // Registers a one-second duration with no preparation delay for that file, so the shadow
        // player can prepare it and report playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity.AudioRecordPlay("friend.amr");
        assertEquals(1, activity.AudioIsPlaying());
    }

    @Test
    public void voiceNamesOutsideTheVoiceFolderAreRefused() {
        activity.AudioRecordInit(new File(tmp.getRoot(), "voice").getPath());
        // The voice folder is created only after init, so init must not need it to exist.
        new File(tmp.getRoot(), "voice").mkdir();
        // A name that climbs out with .. and an empty name must both be refused with IOException
        // on save and on play, and nothing may be written next to the folder.
        for (String name : new String[] {"../x.amr", ""}) {
            assertThrows(IOException.class, () -> activity.AudioRecordSave(new byte[] {1}, name));
            assertThrows(IOException.class, () -> activity.AudioRecordPlay(name));
        }
        assertFalse(new File(tmp.getRoot(), "x.amr").exists());
    }

    @Test
    public void clipboardRoundTripsThroughTheMainThread() throws Exception {
        assertEquals("", activity.GetTextFromClipboard());
        // The copy is made from a non-main thread and is expected to be posted to the main looper,
        // so the clip shows only after join and idle.
        Thread unity = new Thread(() -> activity.ClipDataToClipboard("room 8812"));
        unity.start();
        unity.join();
        idle();
        assertEquals("room 8812", activity.GetTextFromClipboard());
        // A clip holding a URI and no text reads as empty.
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newRawUri("", Uri.parse("content://a/1")));
        assertEquals("", activity.GetTextFromClipboard());
    }

    @Test
    public void customAvatar() throws Exception {
        activity.TakePhoto();
        // TakePhoto shows a dialog whose positive button leads to a gallery pick.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // The picked image is 1600x1200; the crop request that follows must ask for a 96-pixel
        // output width.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(1600, 1200))));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(96, crop.getIntExtra("outputX", 0));

        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
        // The cropped bitmap is expected as image.png in IMGSAVE_PATH, with its path sent to
        // LoadUserCustomizeHead.
        File head = new File(tmp.getRoot(), "image.png");
        assertEquals(96, BitmapFactory.decodeFile(head.getPath()).getWidth());
        List<String> sent = unityMessages();
        assertEquals("GameManager.LoadUserCustomizeHead " + head.getPath(), sent.get(sent.size() - 1));

        // With IMGSAVE_PATH pointing at a file, the save cannot work and no further message may be
        // sent.
        MainActivity.IMGSAVE_PATH = head.getPath();
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
        assertEquals(sent.size(), unityMessages().size());
    }

    @Test
    public void avatarChainStopsAtACancelledStep() throws Exception {
        activity.TakePhoto();
        click(DialogInterface.BUTTON_POSITIVE);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // A cancelled pick starts nothing further, even when the result carries data.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, new Intent().setData(Uri.fromFile(png(10, 10))));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sampleSizeHalvesWhileBothSidesStayAtTheRequest() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1600;
        options.outHeight = 1200;
        // The sample size doubles while both sides, divided by it, stay at or above 300: 1600x1200
        // gives 800x600 at 2 and 400x300 at 4, while 8 would give 200x150, so 4.
        assertEquals(4, MainActivity.calculateInSampleSize(options, 300, 300));
        options.outWidth = 200;
        options.outHeight = 250;
        // 200x250 is already under the request on both sides, so the size stays 1.
        assertEquals(1, MainActivity.calculateInSampleSize(options, 300, 300));
    }

    @Test
    public void avatarDownload() throws Exception {
        // A file: URI works as the download source; the image is saved as <name>.jpg in
        // IMGSAVE_PATH and only the name goes to Unity.
        activity.DownLoadBmpFileAndSaveToJpg(png(64, 64).toURI().toString(), "u1001");
        assertEquals(64, BitmapFactory.decodeFile(new File(tmp.getRoot(), "u1001.jpg").getPath()).getWidth());
        List<String> sent = unityMessages();
        assertEquals("GameManager.HeadTextureFilePathFromDownLoad u1001", sent.get(sent.size() - 1));

        // A source that does not exist sends nothing.
        activity.DownLoadBmpFileAndSaveToJpg(new File(tmp.getRoot(), "absent.png").toURI().toString(), "u1002");
        assertEquals(sent.size(), unityMessages().size());
    }

    @Test
    public void gallery() throws Exception {
        // Mounted storage gives the public Pictures folder; when unmounted, a newly built activity
        // falls back to its files dir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(),
                activity.GetGalleryPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(other.getFilesDir().getPath(), other.GetGalleryPath());

        File shot = png(40, 30);
        activity.RefreshGallery(shot.getPath());
        // The scan request is recorded under the file's own path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shot.getPath()));

        // Counting insert statements first makes the one at that index the insert done by this
        // call, into external images; it is followed by a broadcast carrying the image's file:
        // URI.
        int inserted = shadowOf(activity.getContentResolver()).getInsertStatements().size();
        activity.saveImgToSystemGallery(shot.getPath(), "shot");
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(inserted).getUri());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(Uri.parse("file://" + shot.getPath()), broadcasts.get(broadcasts.size() - 1).getData());
    }

    @Test
    public void phoneCallOnTheCallButton() {
        // The call starts only after the dialog's positive button, as ACTION_CALL with a tel: URI.
        activity.CallPhone("4008001234");
        click(DialogInterface.BUTTON_POSITIVE);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:4008001234"), call.getData());
    }

    @Test
    public void openOtherApps() {
        Intent qq = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=10001"));
        // isAppInstalled is expected to be false until some activity resolves a VIEW of that URI,
        // and true once a resolver is registered.
        assertFalse(activity.isAppInstalled(qq.getDataString()));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new android.content.pm.ActivityInfo();
        handler.activityInfo.packageName = "com.tencent.mobileqq";
        handler.activityInfo.name = "Chat";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(qq, handler);
        assertTrue(activity.isAppInstalled(qq.getDataString()));

        // StartQQ is expected to open the mqqwpa chat URI with the number as uin.
        activity.StartQQ("10001");
        assertEquals(qq.getData(), shadowOf(activity).getNextStartedActivity().getData());
        activity.OpenAppClient("weixin://");
        assertEquals(Uri.parse("weixin://"), shadowOf(activity).getNextStartedActivity().getData());

        // checkActivities(true) makes starting an intent with no resolver throw, so OpenAppClient
        // must catch it and log under tag Unity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.OpenAppClient("nosuchapp://open");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        assertTrue(logs.get(logs.size() - 1).msg.startsWith("打开APP异常"));
    }
}
