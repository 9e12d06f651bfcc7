/*
 * Runs the microphone-type foreground service that keeps a recording session alive and tells the
 * Dart side when to pause or resume. onCreate posts the notification and then registers a
 * call-state listener and, on Android Q and later, an audio-recording callback. Both observers
 * flip their own flag (inCall, micTaken) and only send "pause" or "resume" on an actual change,
 * through sendToFlutter to the cached engine. onStartCommand toggles isUploadMode and re-posts the
 * notification under the same ID, while onDestroy unregisters both observers before leaving the
 * foreground.
 */
package com.next.gj

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel

/**
 * 录音前台服务：
 * - 录音期间以前台服务（麦克风类型）运行并显示通知。
 * - 电话中断监听 + 抢麦监听：
 *   来电 / 通话 → pause；挂断 / 抢麦结束 → resume
 *   PAUSE/RESUME 通过 MethodChannel（com.next.gj/recording）发给缓存的 recording_engine。
 *
 * - ACTION_UPLOADING：切到"上传中"通知样式。
 * - ACTION_REREGISTER：重新注册来电监听。
 * - 不带 action 启动：切回默认录音通知样式。
 * - 通知附带小图标 ic_recording_notification。
 */
class RecordingService : Service() {

    companion object {
        private const val TAG = "RecordingService"
        private const val CHANNEL_ID = "RECORDING"
        private const val NOTIFICATION_ID = 20250831
        /**
         * ENGINE_ID and FLUTTER_CHANNEL are public because the Dart side must cache its engine
         * under this ID and listen on this channel name, or sendToFlutter has nowhere to deliver.
         */
        const val ENGINE_ID = "recording_engine"
        const val FLUTTER_CHANNEL = "com.next.gj/recording"
        /** 通知切换动作：切到上传中样式 */
        const val ACTION_UPLOADING = "com.next.gj.recording.UPLOADING"
        /** 重新注册来电监听 */
        const val ACTION_REREGISTER = "com.next.gj.recording.REREGISTER"
    }

    private var telephonyManager: TelephonyManager? = null
    private var phoneStateListener: PhoneStateListener? = null
    /**
     * Set while the phone is ringing or off-hook, so that repeated call-state callbacks send at
     * most one pause and one resume per call.
     */
    private var inCall = false

    // 抢麦监听（仅 Android Q+ 使用 AudioRecordingCallback）
    private var audioManager: AudioManager? = null
    private var micTaken = false // 麦克风是否被其他录音占用

    // 上传中通知样式（上传期间为 true）
    private var isUploadMode = false

    override fun onCreate() {
        super.onCreate()
        try {
            Log.i(TAG, "onCreate 开始")
            createNotificationChannel()
            // startForeground must succeed here before anything else runs, since notifyForeground
            // later relies on the service already being in the foreground.
            startForeground(NOTIFICATION_ID, buildNotification())
            Log.i(TAG, "onCreate 完成：startForeground 成功，notificationId=$NOTIFICATION_ID")
        } catch (t: Throwable) {
            // 记录后重新抛出，不吞掉 startForeground 的异常。
            Log.e(TAG, "onCreate 异常: ${t.message}", t)
            throw t
        }
        // Both observers are registered only after the foreground notification is up, so a failed
        // startForeground rethrows before any listener exists.
        registerCallStateListener()
        registerAudioRecordingCallback()
    }

    /** Android 11 以下视为已授权；否则检查 READ_PHONE_STATE 运行时权限。 */
    private fun hasPhoneStatePermission(): Boolean {
        // Before R the result is always true, and from R on it reflects the runtime grant. The
        // result is only logged, and registration is attempted either way.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand flags=$flags startId=$startId action=${intent?.action}")
        // Any other non-null action falls through every branch and changes nothing.
        when (intent?.action) {
            ACTION_UPLOADING -> {
                isUploadMode = true
                notifyForeground()
            }
            ACTION_REREGISTER -> {
                // 重新注册来电监听
                registerCallStateListener()
            }
            // A plain start, or a sticky restart that the system delivers with a null intent,
            // returns the notification to the recording style.
            null -> {
                isUploadMode = false
                notifyForeground()
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and re-registers both observers.
        return START_STICKY
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy")
        // The call listener is removed first, so no pause or resume can reach Dart while the
        // service is tearing down.
        unregisterCallStateListener()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            audioManager?.unregisterAudioRecordingCallback(audioRecordingCallback)
        }
        audioManager = null
        // STOP_FOREGROUND_REMOVE also removes the notification, so no ongoing notice outlives the
        // service.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "量房录音",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "量房打卡录音进行中"
            setShowBadge(false)
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    /** 根据当前模式构造通知。 */
    private fun buildNotification() = run {
        if (isUploadMode) {
            // 上传中样式
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("⬆ 正在上传录音")
                .setContentText("量房录音上传中，请勿退出 App")
                .setSmallIcon(R.drawable.ic_recording_notification)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build()
        } else {
            // 默认录音样式
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("🎙 正在录音")
                .setContentText("量房打卡录音进行中")
                .setSmallIcon(R.drawable.ic_recording_notification)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build()
        }
    }

    /** 切换通知内容/样式（不停服、不重建 ForegroundService，靠通知 ID 一致覆盖）。 */
    private fun notifyForeground() {
        try {
            // From Q on, the microphone type is passed explicitly so the re-posted notification
            // keeps the same foreground type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                startForeground(NOTIFICATION_ID, buildNotification())
            }
        } catch (t: Throwable) {
            // notifyForeground 通知切换失败不影响服务存活（onCreate 已 startForeground），仅记录
            Log.e(TAG, "notifyForeground 抛异常: ${t.message}", t)
        }
    }

    // ---------- 电话中断监听（来电 / 通话 pause；挂断 resume） ----------

    private fun registerCallStateListener() {
        // 先解绑旧的，防止重复注册。
        unregisterCallStateListener()
        Log.i(TAG, "registerCallStateListener: READ_PHONE_STATE granted=${hasPhoneStatePermission()} (SDK=${Build.VERSION.SDK_INT})")
        telephonyManager = getSystemService(TELEPHONY_SERVICE) as? TelephonyManager
        phoneStateListener = object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                Log.i(TAG, "onCallStateChanged state=$state (RINGING=1, OFFHOOK=2, IDLE=0) inCall=$inCall")
                // For example, RINGING then OFFHOOK sends a single pause because inCall is already
                // true on the second event, and the later IDLE sends one resume. An IDLE with no
                // call in progress sends nothing.
                when (state) {
                    TelephonyManager.CALL_STATE_RINGING,
                    TelephonyManager.CALL_STATE_OFFHOOK -> {
                        if (!inCall) {
                            inCall = true
                            sendToFlutter("pause")
                        }
                    }
                    TelephonyManager.CALL_STATE_IDLE -> {
                        if (inCall) {
                            inCall = false
                            sendToFlutter("resume")
                        }
                    }
                }
            }
        }
        // 缺少 READ_PHONE_STATE 权限时 listen 会抛 SecurityException，
        // 必须捕获，避免服务因此崩溃；此时来电监听不生效。
        try {
            telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            Log.i(TAG, "registerCallStateListener: listen(LISTEN_CALL_STATE) 注册成功")
        } catch (e: SecurityException) {
            Log.e(TAG, "registerCallStateListener: 注册失败（缺少 READ_PHONE_STATE 权限），来电监听完全不生效: ${e.message}", e)
        }
    }

    /**
     * If no listener was ever registered, both fields are null and the safe call does nothing.
     * Clearing both fields lets the next registration start clean.
     */
    private fun unregisterCallStateListener() {
        try {
            telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        } catch (_: SecurityException) {
            // 同上，忽略注销时的权限异常。
        }
        phoneStateListener = null
        telephonyManager = null
    }

    // ---------- 抢麦监听（同时存在多个录音配置 → pause；恢复 → resume） ----------

    /**
     * 注册 AudioRecordingCallback，监听麦克风被其他录音占用的情况。
     * 来电走上面的 [registerCallStateListener]。
     */
    private fun registerAudioRecordingCallback() {
        // On older devices audioManager stays null, which is why onDestroy can skip the unregister
        // below Q.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // API < 29 不注册抢麦监听
            return
        }
        audioManager = getSystemService(AUDIO_SERVICE) as? AudioManager
        try {
            // Callbacks are posted on the main looper, so micTaken and the MethodChannel call are
            // only touched from the main thread.
            audioManager?.registerAudioRecordingCallback(audioRecordingCallback, Handler(Looper.getMainLooper()))
            Log.i(TAG, "registerAudioRecordingCallback 注册成功")
        } catch (t: Throwable) {
            Log.e(TAG, "registerAudioRecordingCallback 注册失败: ${t.message}", t)
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private val audioRecordingCallback = object : AudioManager.AudioRecordingCallback() {
        override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
            // 活动录音配置多于一个即视为麦克风被占用。
            val nowTaken = configs.size > 1
            Log.i(TAG, "onRecordingConfigChanged count=${configs.size} taken=$nowTaken sessionIds=${configs.map { it.clientAudioSessionId }}")
            if (nowTaken && !micTaken) {
                micTaken = true
                sendToFlutter("pause")
            } else if (!nowTaken && micTaken) {
                micTaken = false
                sendToFlutter("resume")
            }
        }
    }

    // ---------- 给 Dart 端发回调 ----------

    private fun sendToFlutter(method: String) {
        // If no engine is cached under ENGINE_ID, the event is dropped after logging and is not
        // queued or retried. A new MethodChannel is built on every call, and no arguments are
        // sent.
        val engine = FlutterEngineCache.getInstance().get(ENGINE_ID)
        Log.i(TAG, "sendToFlutter method=$method engine=${if (engine == null) "NULL(未缓存)" else "OK"}")
        if (engine == null) return
        MethodChannel(engine.dartExecutor.binaryMessenger, FLUTTER_CHANNEL)
            .invokeMethod(method, null)
    }
}
