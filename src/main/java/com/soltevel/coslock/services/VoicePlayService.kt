/*
 * Speaks one fixed phrase through TextToSpeech for each start, then stops itself. A start that
 * arrives before the engine has initialised is held by the pending flag and spoken from onInit,
 * and a failed initialisation stops the service instead.
 */
package com.soltevel.coslock.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import com.soltevel.coslock.R

import java.util.Locale

/**
 * 开锁成功的语音提示。开门界面在开锁成功且打开了声音（UserPreference.VOICE）时启动，
 * 离开界面时停止。每次启动播报一遍“开锁成功”，播完自行停止。
 */
class VoicePlayService : Service(), TextToSpeech.OnInitListener {

    private var tts: TextToSpeech? = null

    // TextToSpeech 初始化完成前收到的启动，等 onInit 后再播
    private var ready = false
    /**
     * pending is a flag, not a count, so several starts before initialisation still produce one
     * utterance.
     */
    private var pending = false

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        tts = TextToSpeech(this, this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        pending = true
        play()
        // If the system kills the service, it is not restarted to repeat the phrase.
        return START_NOT_STICKY
    }

    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) {
            stopSelf()
            return
        }
        tts?.language = Locale.CHINESE
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
            }

            override fun onDone(utteranceId: String?) {
                stopSelf()
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                stopSelf()
            }
        })
        ready = true
        play()
    }

    private fun play() {
        if (ready && pending) {
            pending = false
            // QUEUE_FLUSH drops any phrase still playing, so a new start restarts the phrase
            // instead of queuing a second one.
            tts?.speak(getString(R.string.open_lock_success), TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID)
        }
    }

    override fun onDestroy() {
        tts?.stop()
        tts?.shutdown()
        // Nulling tts makes any later play call a no-op through the safe call.
        tts = null
        super.onDestroy()
    }

    companion object {
        private const val UTTERANCE_ID = "open_lock_success"
    }
}
