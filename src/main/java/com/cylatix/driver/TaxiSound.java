package com.cylatix.driver;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.Vibrator;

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

    private TaxiService context;

    public TaxiSound(TaxiService _context){
        context = _context;
        // At most 10 streams play at once, on the music stream.
        sound = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        sound.setOnLoadCompleteListener(this);
    }

    /**
     * Each call loads the sample again, and playback starts in onLoadComplete, so a sound plays
     * only after its load finishes. Unknown ids fall back to the error sound with vibration, and
     * SOUND_NONE stays silent.
     */
    public void taxiSound(int idSound){
        if(idSound == SOUND_NONE) return;
        switch (idSound){
            case SOUND_ERROR:
                sound.load(context, R.raw.error, 1);
                vibro();
                break;
            case SOUND_DESTROY:
                sound.load(context, R.raw.finish, 1);
                break;
            case SOUND_NEW_ORDER:
                sound.load(context, R.raw.neworder, 1);
                vibro();
                break;
            case SOUND_OTCHET:
                sound.load(context, R.raw.otchet, 1);
                break;
            case SOUND_SIRENA:
                sound.load(context, R.raw.sirena, 1);
                vibro();
                break;
            case SOUND_GREATING:
                sound.load(context, R.raw.greating, 1);
                break;
            case SOUND_MSG:
                sound.load(context, R.raw.msg, 1);
                vibro();
                break;                
                
            case SOUND_ALERT_BALANCE:
                sound.load(context, R.raw.alertbalance, 1);                
                break;
            
            case SOUND_NO_MONEY:
                sound.load(context, R.raw.nomoney, 1);                
                break;


            default:
                sound.load(context, R.raw.error, 1);
                vibro();
                break;
        }
    }

    @Override
    public void onLoadComplete(SoundPool sp, int sampleId, int status) {
        // Full volume on both channels, priority 0, no loop, normal rate.
        sp.play(sampleId, 1, 1, 0, 0, 1);
    }

    public void vibro(){
        if (context.getSystemService(Context.VIBRATOR_SERVICE) != null) {
            // Off 0 ms, then on 200, off 200, on 600, off 200, on 200. The repeat index -1 plays
            // the pattern once.
            long[] pattern = { 0, 200, 200, 600, 200, 200 };
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(pattern, -1);
        }
    }

}
