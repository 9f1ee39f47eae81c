// Stand-in for iFlytek's speech synthesizer (a cloud speech service that is not served here):
// "speaking" writes the text to the log, then reports begin and completion through the main looper.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class SpeechSynthesizer {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable speaking;

    /** Delivers onInit after it returns, as the SDK's engine does. */
    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        synthesizer.mainHandler.post(() -> listener.onInit(ErrorCode.SUCCESS));
        return synthesizer;
    }

    /** A log line has no voice, speed or volume to set. */
    public boolean setParameter(String key, String value) {
        return true;
    }

    public int startSpeaking(String text, SynthesizerListener listener) {
        stopSpeaking();
        Log.i("SpeechSynthesizer", "speak: " + text);
        speaking = new Runnable() {
            @Override
            public void run() {
                listener.onSpeakBegin();
                speaking = null;
                listener.onCompleted(null);
            }
        };
        mainHandler.post(speaking);
        return ErrorCode.SUCCESS;
    }

    public boolean isSpeaking() {
        return speaking != null;
    }

    /** Stops without a completion. */
    public void stopSpeaking() {
        if (speaking != null) mainHandler.removeCallbacks(speaking);
        speaking = null;
    }
}
