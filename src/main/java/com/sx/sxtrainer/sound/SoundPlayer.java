/*
 * Plays short sound effects from raw resources through one SoundPool, which uses audio attributes
 * on Lollipop and later and the older stream-type constructor before that. Samples are loaded and
 * then played once their load completes. The up and down samples are kept loaded so playDirection
 * can loop them straight away. A pool holds one load listener, so each setOnLoadCompleteListener
 * call replaces the one set before it.
 */
package com.sx.sxtrainer.sound;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.sx.sxtrainer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SoundPlayer
{
    /**
     * Used for both the left and right channel on every play call; it is static, so a change
     * reaches all instances.
     */
    public static float VOLUME = 1.0f;
    /**
     * Holds the id last returned by load or play, and is the id that stop acts on.
     */
    private int streamId;
    private SoundPool soundPool = null;
    private Context context = null;

    private List<Integer> soundIds;
    /**
     * Index 0 holds the up sample and index 1 the down sample; -1 marks a slot as not loaded.
     */
    private int[] directionSampleIds = new int[]{-1,-1};
    /**
     * Static, so two instances will not repeat each other's last pick either.
     */
    private static int lastSoundId = -1;

    public SoundPlayer(Context context)
    {
        this.context = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            createWithAudioAttributes();
        } else
        {
            createLegacy();
        }

        soundIds = new ArrayList<>();
        soundIds.add(R.raw.good1);
        soundIds.add(R.raw.good2);
        soundIds.add(R.raw.good3);
        soundIds.add(R.raw.good4);
        soundIds.add(R.raw.good5);
        soundIds.add(R.raw.good6);
        soundIds.add(R.raw.good7);
        soundIds.add(R.raw.good8);
        soundIds.add(R.raw.good9);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createWithAudioAttributes()
    {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .build();
    }

    @SuppressWarnings("deprecation")
    private void createLegacy()
    {
        // The first argument lets this pool play only one stream at a time.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    }

    public void loadDirectionSounds()
    {
        directionSampleIds[0] = soundPool.load(context, R.raw.up, 1);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {}
        });
        directionSampleIds[1] = soundPool.load(context, R.raw.down, 1);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {}
        });
    }

    public void playResource(int resId)
    {
        streamId = soundPool.load(context, resId, 1);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
            {
                // A loop count of 0 plays the sample once.
                streamId = soundPool.play(sampleId, VOLUME, VOLUME, 0, 0, 1f);
            }
        });
    }

    public int pickRandomSound(){
        // The bound of 9 matches the nine entries added in the constructor.
        int newIndex = new Random().nextInt(9);
        int id = soundIds.get(newIndex);

        // Drawing the same id as last time draws again, so for example good3 can never follow
        // good3; the recursive call records the new id.
        if (lastSoundId == id) {
            id = pickRandomSound();
        }else
            lastSoundId = id;

        return id;
    }

    /**
     * The direction is compared against the R.raw.up and R.raw.down resource ids, and any other
     * value plays nothing.
     */
    public void playDirection(final int direction)
    {
        if (directionSampleIds[0] != -1 && directionSampleIds[1] != -1)
            switch (direction)
            {
                case R.raw.up:
                    // A loop count of -1 repeats the sample until stop is called.
                    streamId = soundPool.play(directionSampleIds[0],VOLUME, VOLUME, 0, -1, 1f);
                    break;
                case R.raw.down:
                    streamId = soundPool.play(directionSampleIds[1],VOLUME, VOLUME, 0, -1, 1f);
                    break;
            }
        else
        {
            // Load returns sample ids at once, so by the time the listener runs both slots are set
            // and the recursive call takes the play branch.
            directionSampleIds[0] = soundPool.load(context, R.raw.up, 1);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {}
            });
            directionSampleIds[1] = soundPool.load(context, R.raw.down, 1);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    playDirection(direction);
                }
            });
        }
    }

    public void stop()
    {
        soundPool.stop(streamId);
    }

    public void playLooped(int resId)
    {
        streamId = soundPool.load(context, resId, 1);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
            {
                streamId = soundPool.play(sampleId, VOLUME, VOLUME, 0, -1, 1f);
            }
        });
    }

    public void pause()
    {
        // This pauses every active stream in the pool, not just streamId, and autoResume resumes
        // them all.
        soundPool.autoPause();
    }

    public void release()
    {
        directionSampleIds = new int[]{-1,-1};
        soundPool.release();
    }

    public void resume()
    {
        soundPool.autoResume();
    }

}
