/*
 * Tests RecordingService under Robolectric: its foreground notification, how start actions switch
 * that notification, and how phone calls and other apps' microphone use become "pause" and
 * "resume" calls on a Flutter method channel. Before each test a fresh FlutterEngine is cached
 * under RecordingService.ENGINE_ID, and afterwards it is cleared. What reached the Dart side is
 * read from the calls recorded on the engine's BinaryMessenger for
 * RecordingService.FLUTTER_CHANNEL. Call states and recording configurations are driven through
 * Robolectric's TelephonyManager and AudioManager shadows.
 */
package com.next.gj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private FlutterEngine engine;
    private ServiceController<RecordingService> controller;

    @Before
    public void cacheEngine() {
        engine = new FlutterEngine();
        // The cache is a process-wide singleton, so an engine left here would be seen by the next
        // test.
        FlutterEngineCache.getInstance().put(RecordingService.ENGINE_ID, engine);
    }

    @After
    public void dropEngine() {
        // Storing null leaves the id mapped to null, which get answers the same way as an absent
        // id.
        FlutterEngineCache.getInstance().put(RecordingService.ENGINE_ID, null);
    }

    private RecordingService start(String action) {
        // Stores the controller, which command and the destroy test reuse for the same running
        // service.
        controller = Robolectric.buildService(RecordingService.class,
                new Intent(context, RecordingService.class).setAction(action));
        return controller.create().startCommand(0, 1).get();
    }

    private Notification command(String action) {
        // withIntent swaps the intent, so this second onStartCommand, with start id 2, sees the
        // new action on the service that is already running.
        controller.withIntent(new Intent(context, RecordingService.class).setAction(action))
                .startCommand(0, 2);
        // This is the last notification passed to startForeground. An action that posts nothing
        // new leaves the previous one here.
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    private List<String> sentToDart() {
        // getCalls returns a fresh list, so a result taken earlier does not change as more calls
        // arrive.
        return engine.getDartExecutor().getBinaryMessenger().getCalls(RecordingService.FLUTTER_CHANNEL);
    }

    private ShadowTelephonyManager telephony() {
        return shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void plainStartRunsInForegroundWithRecordingNotification() {
        RecordingService service = start(null);

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("RECORDING"));
        // The same fixed id is checked again after switching actions, which shows the notification
        // is replaced and not duplicated.
        assertEquals(20250831, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("🎙 正在录音", title(notification));
        assertEquals("量房打卡录音进行中", notification.extras.getString(Notification.EXTRA_TEXT));
        // The ongoing flag keeps the user from swiping the notification away while recording.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.ic_recording_notification, notification.getSmallIcon().getResId());
    }

    @Test
    public void uploadingSwitchesTheNotificationAndPlainStartSwitchesBack() {
        RecordingService service = start(null);

        assertEquals("⬆ 正在上传录音", title(command(RecordingService.ACTION_UPLOADING)));
        assertEquals(20250831, shadowOf(service).getLastForegroundNotificationId());
        // An unknown action keeps the current notification, and a null action switches back to the
        // recording one.
        assertEquals("⬆ 正在上传录音", title(command("com.next.gj.recording.UNKNOWN")));
        assertEquals("🎙 正在录音", title(command(null)));
    }

    @Test
    public void callPausesOnceAndResumesOnce() {
        start(null);

        // IDLE before any call sends nothing, since there is no earlier pause to resume.
        telephony().setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(Collections.emptyList(), sentToDart());
        telephony().setCallState(TelephonyManager.CALL_STATE_RINGING);
        // RINGING followed by OFFHOOK is one call, so it is expected to send a single "pause".
        telephony().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(Arrays.asList("pause"), sentToDart());
        telephony().setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(Arrays.asList("pause", "resume"), sentToDart());
    }

    @Test
    public void callWithoutEngineIsDroppedAndServiceKeepsRunning() {
        // The engine is cleared before start, so the call below finds no engine and must be
        // dropped without stopping the foreground service.
        FlutterEngineCache.getInstance().put(RecordingService.ENGINE_ID, null);
        RecordingService service = start(null);

        telephony().setCallState(TelephonyManager.CALL_STATE_RINGING);
        telephony().setCallState(TelephonyManager.CALL_STATE_IDLE);

        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals(Collections.emptyList(), sentToDart());
    }

    @Test
    public void reregisterReplacesTheCallListener() throws Exception {
        start(null);
        PhoneStateListener first = telephony().getListener();

        command(RecordingService.ACTION_REREGISTER);

        // The shadow's listener list is read by reflection. After re-registering, exactly one
        // call-state listener must remain, and it must differ from the first.
        Method listeners = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
        listeners.setAccessible(true);
        Iterable<?> registered = (Iterable<?>) listeners.invoke(telephony(), PhoneStateListener.LISTEN_CALL_STATE);
        List<Object> list = new ArrayList<>();
        registered.forEach(list::add);
        assertEquals(1, list.size());
        assertNotSame(first, list.get(0));
        telephony().setCallState(TelephonyManager.CALL_STATE_RINGING);
        telephony().setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The replacement listener still turns a call into one pause and one resume.
        assertEquals(Arrays.asList("pause", "resume"), sentToDart());
    }

    @Test
    public void microphoneTakenPausesAndReleasedResumes() {
        start(null);
        ShadowAudioManager audio = shadowOf(context.getSystemService(AudioManager.class));
        String pkg = context.getPackageName();

        // Another package recording from the MIC alongside this app pauses recording. When only
        // this app's recording is left, recording resumes. The true argument notifies the
        // registered callbacks.
        audio.setActiveRecordingConfigurations(Arrays.asList(
                audio.createActiveRecordingConfiguration(1, MediaRecorder.AudioSource.MIC, pkg),
                audio.createActiveRecordingConfiguration(2, MediaRecorder.AudioSource.MIC, "other")), true);
        assertEquals(Arrays.asList("pause"), sentToDart());
        audio.setActiveRecordingConfigurations(Collections.singletonList(
                audio.createActiveRecordingConfiguration(1, MediaRecorder.AudioSource.MIC, pkg)), true);
        assertEquals(Arrays.asList("pause", "resume"), sentToDart());
    }

    @Test
    public void destroyLeavesForegroundAndStopsListening() {
        RecordingService service = start(null);
        ShadowAudioManager audio = shadowOf(context.getSystemService(AudioManager.class));

        controller.destroy();

        // Destroy must leave the foreground and remove the notification.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        telephony().setCallState(TelephonyManager.CALL_STATE_RINGING);
        audio.setActiveRecordingConfigurations(Arrays.asList(
                audio.createActiveRecordingConfiguration(1, MediaRecorder.AudioSource.MIC, "a"),
                audio.createActiveRecordingConfiguration(2, MediaRecorder.AudioSource.MIC, "b")), true);
        // Neither a call nor a competing recording sends anything after destroy, so both listeners
        // were unregistered.
        assertEquals(Collections.emptyList(), sentToDart());
    }
}
