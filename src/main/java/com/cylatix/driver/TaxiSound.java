/*
 * Plays the app's notification sounds through a SoundPool and vibrates for some of them. taxiSound
 * maps a SOUND_ constant to a raw resource, and play either replays that resource's sample or
 * starts loading it. onLoadComplete, registered in the constructor, starts playback when a load
 * ends. The loaded map links resource ids to pool sample ids across calls.
 */
package com.cylatix.driver;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.Vibrator;
import android.util.SparseIntArray;

public class TaxiSound implements OnLoadCompleteListener{
    public final static int SOUND_NONE = 0;
    public final static int SOUND_ERROR = 1;
    public final static int SOUND_DESTROY = 2;

    public final static int SOUND_NEW_ORDER   = 3;
    public final static int SOUND_OTCHET      = 4;
    public final static int SOUND_SIRENA      = 5;
    public final static int SOUND_GREATING    = 6;
    public final static int SOUND_MSG         = 7;
    
    public final static int SOUND_ALERT_BALANCE   = 8;
    public final static int SOUND_NO_MONEY        = 9;
    
    private SoundPool sound;
    /**
     * get returns 0 for a missing key, so 0 means the resource has no sample entry yet.
     */
    private final SparseIntArray loaded = new SparseIntArray(); // ресурс -> загруженный звук

    private TaxiService context;

    public TaxiSound(TaxiService _context){
        context = _context;
        // Allows up to 10 streams at once on the music stream, with source quality 0.
        sound = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        sound.setOnLoadCompleteListener(this);
    }

    /**
     * The first call of a sound loads its sample, and playback starts in onLoadComplete, so it
     * plays only after its load finishes; later calls play the loaded sample. Unknown ids fall
     * back to the error sound with vibration, and SOUND_NONE stays silent.
     */
    public void taxiSound(int idSound){
        if(idSound == SOUND_NONE) return;
        switch (idSound){
            case SOUND_ERROR:
                play(R.raw.error);
                // Error, new order, siren and message sounds add vibration; the rest only play.
                vibro();
                break;
            case SOUND_DESTROY:
                play(R.raw.finish);
                break;
            case SOUND_NEW_ORDER:
                play(R.raw.neworder);
                vibro();
                break;
            case SOUND_OTCHET:
                play(R.raw.otchet);
                break;
            case SOUND_SIRENA:
                play(R.raw.sirena);
                vibro();
                break;
            case SOUND_GREATING:
                play(R.raw.greating);
                break;
            case SOUND_MSG:
                play(R.raw.msg);
                vibro();
                break;                
                
            case SOUND_ALERT_BALANCE:
                play(R.raw.alertbalance);                
                break;
            
            case SOUND_NO_MONEY:
                play(R.raw.nomoney);                
                break;


            default:
                play(R.raw.error);
                vibro();
                break;
        }
    }

    // Each sample is loaded once and kept in the pool.
    private void play(int resId) {
        int sampleId = loaded.get(resId);
        // A stored sample plays at full volume on both channels, priority 0, no loop, normal rate.
        // Otherwise the load starts and its id is stored right away.
        if (sampleId > 0) sound.play(sampleId, 1, 1, 0, 0, 1);
        else loaded.put(resId, sound.load(context, resId, 1));
    }

    @Override
    public void onLoadComplete(SoundPool sp, int sampleId, int status) {
        sp.play(sampleId, 1, 1, 0, 0, 1);
    }

    public void vibro(){
        if (context.getSystemService(Context.VIBRATOR_SERVICE) != null) {
            // Values alternate off and on times in milliseconds, starting with a 0 ms wait: on
            // 200, off 200, on 600, off 200, on 200. The -1 plays the pattern once with no repeat.
            long[] pattern = { 0, 200, 200, 600, 200, 200 };
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(pattern, -1);
        }
    }

}
