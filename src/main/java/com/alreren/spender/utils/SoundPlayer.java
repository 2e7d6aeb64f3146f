/*
 * A SoundPool that records which samples have finished loading. It plays a sample only once its
 * load has finished, at a volume taken from the device's music stream.
 */
package com.alreren.spender.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashSet;
import java.util.Set;

public class SoundPlayer extends SoundPool {
    Set<Integer> loadedSoundIds = new HashSet<>();

    public SoundPlayer(int maxStreams) {
        this(maxStreams, AudioManager.STREAM_MUSIC, 0);
    }

    public SoundPlayer(int maxStreams, int volumeType, int srcQuality) {
        super(maxStreams, volumeType, srcQuality);

        setOnLoadCompleteListener(new OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                loadedSoundIds.add(sampleId);
            }
        });
    }

    public void playSound(Context context, int sampleId) {
        // A sample that is still loading is skipped silently rather than queued.
        if (loadedSoundIds.contains(sampleId)) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The volume is the music stream's current level divided by its maximum; for example,
            // 7 of 15 gives about 0.47 for both channels. Playback uses priority 1, no loop and
            // normal rate.
            float volume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) /
                    (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            this.play(sampleId, volume, volume, 1 , 0, 1.0f);
        }
    }
}
