/*
 * Provides a seek bar view that mirrors and sets the device's music-stream volume on a percent
 * progress scale. A user drag converts progress into a stream volume. A content observer on system
 * settings, registered only while the view is attached, pulls the bar back when the volume changes
 * elsewhere. Touches are swallowed until the enabled flag is set, and releasing the thumb emits
 * onSliderRelease to JavaScript. Only the ThemedReactContext constructor runs init; the plain
 * Context constructor leaves the audio manager and observer unset.
 */
package com.evtenex.universal.volume;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class ReactNativeVolumeController extends AppCompatSeekBar
        implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener {

    private String TAG = "ReactNativeVolumeController";
    private ThemedReactContext context;
    private AudioManager audioManager;
    private SettingsContentObserver observer;
    /**
     * Highest music-stream index, used to convert between volume steps and percent; when no
     * AudioManager is available, 25 is used instead.
     */
    private float maxVolume;
    /**
     * Starts false, so the bar ignores touches until the enabled prop turns it on.
     */
    private boolean seekBarEnabled = false;

    public ReactNativeVolumeController(Context context) {
        super(context);
    }

    public ReactNativeVolumeController(ThemedReactContext context) {
        super(context);
        this.context = context;

        init();
    }

    private void init() {
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        } else {
            maxVolume = 25;
        }

        setOnSeekBarChangeListener(this);

        setThumbOffset(-3);

        // The Handler is bound to the looper of the thread that constructs the view, so onChange
        // runs on that thread.
        observer = new SettingsContentObserver(new Handler());

        setBarProgress();

        this.setOnTouchListener(this);
    }


    void setSeekBarEnabled(boolean enable) {
        this.seekBarEnabled = enable;
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change the volume; the setProgress call in setBarProgress also lands
        // here but with fromUser false, so it does not write the volume back.
        if (fromUser) {
            setVolume(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        WritableMap event = Arguments.createMap();
        context.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "onSliderRelease", event);

    }

    private void setVolume(int value) {
        // Example: with maxVolume 15, progress 50 gives 0.5 × 15 = 7.5, truncated to stream volume
        // 7; flags 0 shows no system volume UI.
        int volume = (int) ((value / 100.0) * maxVolume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    private int getCurrentVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void setBarProgress() {
        int currentVolume = getCurrentVolume();
        // Example: volume 7 of 15 gives 46.67, truncated to progress 46.
        int progress = (int) ((currentVolume / maxVolume) * 100.f);
        setProgress(progress);
    }

    private class SettingsContentObserver extends ContentObserver {
        SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            int currentProgress = getProgress();
            int currentVolume = getCurrentVolume();

            float realProgressFloat = (currentVolume / maxVolume) * 100.f;
            // The bar is resynced only when it is more than 5 points off, so truncation leaves the
            // thumb where the user put it: progress 50 → volume 7 → 46.67 is 3.33 off and is kept.
            // Any system settings change triggers this check, not only volume changes.
            if (Math.abs(currentProgress - realProgressFloat) > 5.f) {
                setBarProgress();
            }
        }
    }

    /**
     * Returning true consumes the event before the seek bar's own handling, which is how the
     * disabled state blocks dragging.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // return true if seekbar is disabled and false if it's enabled
        return !seekBarEnabled;
    }

    /**
     * The observer is registered only while the view is attached, so an unmounted view is not
     * kept alive by it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (observer != null) {
            this.context.getContentResolver()
                    .registerContentObserver(Settings.System.CONTENT_URI, true, observer);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering here pairs each registration made in onAttachedToWindow, which runs again
        // if the view is reattached.
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void finalize() {
        try {
            // Detaching already unregisters the observer, and unregistering it again does nothing.
            context.getContentResolver().unregisterContentObserver(observer);

        } finally {
            try {
                super.finalize();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }
}
