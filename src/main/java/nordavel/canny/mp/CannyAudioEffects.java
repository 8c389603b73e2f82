/*
 * Keeps the platform equalizer, bass boost, virtualizer and preset reverb for one audio session,
 * together with the user's switches and levels, which are loaded from and written back to the
 * playback service's shared preferences. The constructor reads the saved settings and asks which
 * effect types the device offers; prepareAudioEffects then creates those effects for a session,
 * setEnabled applies the stored settings to them, and release frees them. Each setter updates the
 * in-memory value, pushes it to the live effect when one exists and persists it. When software
 * filters are on, updateFilterText also turns the bass, stereo, treble and volume settings into a
 * filter string for the service. A private monitor serialises most access to the effects and
 * arrays.
 */
package nordavel.canny.mp;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.util.Locale;

public class CannyAudioEffects {
    
    /*
     *  Equalizer, BassBoost, Virtualizer and PresetReverb instances.
     */
    public Equalizer mEqualizer;
    public BassBoost mBassBoost;
    public Virtualizer mVirtualizer;
    public PresetReverb mReverb;

    // Playback service instance.
    public CannyPlaybackService mService;



    /**
     * Switches as the code uses them: EQ gates the equalizer, FI the bass and virtualizer group,
     * EF the reverb, BB the bass boost, XS the virtualizer, TB and 2X only the treble and volume
     * filters. These initial values are replaced by initWithUserSetValues in the constructor.
     */
    boolean enableEQ = false;
    boolean enableFI = false;
    boolean enableEF = false;
    boolean enableBB = true;
    boolean enableTB = true;
    boolean enableXS = true;
    boolean enable2X = true;

    boolean enableSW = false;

    /**
     * prefEQ must be true for the toggles to reach the hardware effects and for any filter text to
     * be built; prefVB additionally gates the volume filter.
     */
    boolean prefEQ = true;
    boolean prefVB = false;

    /**
     * An eqpresetIndex below npresets selects a built-in preset, while one equal to npresets means
     * the saved custom band levels.
     */
    short eqpresetIndex = 0;
    short rvbIndex      = 0;
    short bassBoostLevel = 0;
    short trebleBoostLevel = 0;
    short virtualizerLevel = 0;
    short enhancedVolume = 1;

    /**
     * Set by the constructor from the device's effect list; they decide which effects
     * prepareAudioEffects creates.
     */
    boolean hasEQ = false;
    boolean hasBassBoost = false;
    boolean hasVirtualizer = false;
    boolean hasEnvReverb = false;
    
    /**
     * Whether each effect accepts a strength, checked by the level setters before calling
     * setStrength.
     */
    boolean setBassBoost = false;
    boolean setVirtualizer = false;

    /**
     * Both stay 0 when no equalizer exists, so every band and preset loop runs zero times.
     */
    short  nbands = 0;
    short  npresets = 0;

    /**
     * bandLevels holds the custom curve; presetList holds the preset names plus "Custom" at index
     * npresets; bandLevelRange holds the engine's minimum and maximum band level.
     */
    int[] bandList; 
    short [] bandLevels;
    String [] presetList;
    short [] bandLevelRange;
    AudioEffect.Descriptor[] desc;

    private Object monitor = new Object();

    @SuppressLint("NewApi")
    public CannyAudioEffects(CannyPlaybackService s) {

        mService = s;

        filters = new StringBuffer(100); 

        
        // Read saved values of the settings. 
        initWithUserSetValues (mService.sp);

        try
        {
            // If this throws, every has flag stays false and prepareAudioEffects creates nothing.
            desc = AudioEffect.queryEffects();
            for (int i = 0 ; i < desc.length; i++) {
                if (desc[i].type.equals(AudioEffect.EFFECT_TYPE_EQUALIZER)) {
                    hasEQ = true;
                } else if(desc[i].type.equals(AudioEffect.EFFECT_TYPE_BASS_BOOST)) {
                    hasBassBoost = true;
                } else if(desc[i].type.equals(AudioEffect.EFFECT_TYPE_VIRTUALIZER)) {
                    hasVirtualizer = true;
                } else if(desc[i].type.equals(AudioEffect.EFFECT_TYPE_PRESET_REVERB)) {
                    hasEnvReverb = true;
                }
            }
        } catch (IllegalStateException e) { // invalid operation state
            Log.e("Candy-MediaPlayer", "Audio Effect IllegalStateException.");
        }
    }

    // This method instantiates audio effects
    public void prepareAudioEffects (int priority, int audioId) {
        short i;
        try {
            synchronized (monitor) {
                if(hasEQ) {
                    mEqualizer = new Equalizer(priority,audioId);
                    // get number of bands
                    nbands =  mEqualizer.getNumberOfBands();
                    // get number of presets
                    npresets = mEqualizer.getNumberOfPresets();

                    // One extra slot holds "Custom": with 5 presets the list has 6 entries and
                    // "Custom" sits at index 5, matching the eqpresetIndex == npresets case in
                    // setEnabled.
                    presetList = new String[npresets+1];
                    bandList   = new int[nbands];
                    bandLevels = new short[nbands];
                    
                    for (i = 0; i < nbands; i++) {
                        // Band levels come from the EQ_BL_LEVEL_i preferences, default 0, rather
                        // than from the engine, so a custom curve survives a new session.
                        bandLevels[i] = (short) mService.sp.getInt("EQ_BL_LEVEL_"+i, 0);
                    }

                    for (i = 0; i < npresets; i++) {
                        presetList[i] = new String (mEqualizer.getPresetName(i));
                    }
                    presetList[npresets] = "Custom";

                    for (i = 0; i < nbands; i++) {
                        bandList[i] = mEqualizer.getCenterFreq(i);
                    }
                    bandLevelRange = mEqualizer.getBandLevelRange();
                } 

                if (hasBassBoost) {
                    mBassBoost = new BassBoost(priority,audioId);
                    // When strength is unsupported, setBassBoostLevel still stores and saves the
                    // level but never calls setStrength.
                    setBassBoost = mBassBoost.getStrengthSupported();
                }

                if  (hasVirtualizer) {
                    mVirtualizer = new Virtualizer(priority,audioId);
                    setVirtualizer = mVirtualizer.getStrengthSupported();
                }

                if (hasEnvReverb) {
                    mReverb = new PresetReverb(priority,audioId);
                }
            }
        } catch (Exception e) {
            Log.e("Canny-MediaPlayer", "Audio effects exception happened.");
            // Leaves zero-length arrays and a one-entry preset list, so sendMessage and the band
            // loops see matching sizes. Effects created before the failure are kept, not released.
            nbands = npresets = 0;
            presetList = new String[npresets+1];
            presetList[npresets] = "Null";
            bandList   = new int[nbands];
            bandLevels = new short[nbands];
        }  
    }

    /**
     * Applies the stored state to whichever effects exist; effects whose switches are off are not
     * touched here. With 5 presets, index 3 uses preset 3, index 5 applies bandLevels, and index 7
     * does neither.
     */
    public void setEnabled() {
        synchronized (monitor) {
            if (mEqualizer!=null && enableEQ) {
                mEqualizer.setEnabled(true);
                if (eqpresetIndex < npresets ) {
                    mEqualizer.usePreset(eqpresetIndex);
                } else if (eqpresetIndex == npresets ) {
                    for(short i = 0; i < nbands; i++) {
                        mEqualizer.setBandLevel(i, bandLevels[i]);
                    }
                }
            }
            // Bass boost needs both the group switch and its own switch; the virtualizer below
            // works the same way with XS.
            if (mBassBoost!=null && enableFI && enableBB) {
                mBassBoost.setStrength (bassBoostLevel);
                mBassBoost.setEnabled(true);
            }
            if (mVirtualizer!=null && enableFI && enableXS) {
                mVirtualizer.setStrength (virtualizerLevel);
                mVirtualizer.setEnabled(true);
            }
            if (mReverb!=null && enableEF) {
                mReverb.setPreset (rvbIndex);
                mReverb.setEnabled(true);
            }
            if (enableFI && enableSW) {
                updateFilterText();
            }
        }
    }

    /**
     * Nulling the references makes setEnabled and the setters skip the hardware until
     * prepareAudioEffects runs again.
     */
    public void release() {
        synchronized (monitor) {
            if (mEqualizer != null)
                mEqualizer.release();
            mEqualizer = null;
            if (mBassBoost != null)
                mBassBoost.release();
            mBassBoost = null;
            if (mVirtualizer != null)
                mVirtualizer.release();
            mVirtualizer = null;
            if (mReverb != null)
                mReverb.release();
            mReverb = null;
        }
    }

    public void sendMessage() {
        synchronized (monitor) {
            // Sent only while the equalizer screen has a handler. bandLevelRange stays null if no
            // equalizer was created.
            if(CannyEqualizerActivity.uiHandler!=null) {
                Message msg = new Message();
                msg.what = 1;
                Bundle data = new Bundle();
                data.putShort("neq", nbands);
                data.putShort("npr", npresets);
                data.putStringArray("lpr", presetList);
                data.putIntArray("leq", bandList);
                data.putShortArray("ldb", bandLevelRange);
                msg.setData(data);
                CannyEqualizerActivity.uiHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Reads the live engine levels rather than bandLevels; without an equalizer it returns nbands
     * zeros, and the array size is read before the lock is taken.
     */
    public short[] getEqualizerBandLevels() {
        short[] l = new short[nbands];
        synchronized (monitor) {
            if(mEqualizer==null)
                return l;
            for(short i = 0; i < nbands; i++) {
                l[i] = mEqualizer.getBandLevel(i);
            }
        }
        return l;
    }

    /**
     * n must be below nbands or the bandLevels store throws after the engine has already changed;
     * nothing is saved when no equalizer exists.
     */
    public void  setEqualizerBandLevel(short n, short level) {
        synchronized (monitor) {
            if(mEqualizer!=null) { 
                mEqualizer.setBandLevel(n, level);
                bandLevels[n] = level;
                mService.sp.edit().putInt("EQ_BL_LEVEL_"+n, level).commit();
            }
        }
    }

    /**
     * The finally block keeps the level stored and persisted even when setStrength throws or is
     * skipped. With level 500 the bass filter gain becomes 6*500/1000 = 3.00.
     */
    public void  setBassBoostLevel(short level) {
        synchronized (monitor) {
            try {
                bassBoostLevel = level;
                if(mBassBoost != null && hasBassBoost && setBassBoost && enableBB) {
                    mBassBoost.setStrength(level);
                }
            } catch (Exception e) {
                Log.e("Candy-MediaPlayer", "Setting bass boost level failed.");
            } finally {
                if (enableSW && enableBB)
                    updateFilterText();

                mService.sp.edit().putInt("EQ_BB_LEVEL", level).commit();
            }
        }
    }

    /**
     * Same pattern as setBassBoostLevel, but a failing setStrength is ignored without logging.
     */
    public void  setVirtualizerLevel(short level) {
        synchronized (monitor) {
            try {
                virtualizerLevel = level;
                if(mVirtualizer != null && hasVirtualizer && setVirtualizer && enableXS){
                    mVirtualizer.setStrength(level);
                }
            } catch (Exception e)  {
            } finally {
                if (enableSW && enableXS)
                    updateFilterText();
                mService.sp.edit().putInt("EQ_VI_LEVEL", level).commit();
            }
        }
    }

    /**
     * Refreshes the filter text whenever enable2X is on; updateFilterText itself still requires
     * the software filters to be on.
     */
    public void set2XVolumeLevel(short level) {
        synchronized (monitor) {
            enhancedVolume = level;
            if (enable2X)
                updateFilterText();
            mService.sp.edit().putInt("EQ_X2_LEVEL", level).commit();
        }
    }

    public void  setTrebleBoostLevel(short level) {
        synchronized (monitor) {
            trebleBoostLevel = level;
            if(enableTB)
                updateFilterText();
            mService.sp.edit().putInt("EQ_TB_LEVEL", level).commit();
        }
    }

    /**
     * rvbIndex is assigned outside the lock; only the engine call is synchronised.
     */
    public void  setPresetReverb(short n) {
        rvbIndex = n;
        if (hasEnvReverb) {
            synchronized (monitor) {
                if (mReverb != null)  {
                    mReverb.setPreset(n);
                }
            }
        }
        mService.sp.edit().putInt("EQ_IN_REVERB", n).commit();
    }


    /**
     * Runs from the constructor. A key stored with a different type throws ClassCastException and
     * resets the listed values to the same defaults as the getters here, some of which differ from
     * the field initialisers; prefEQ and prefVB are not reset and keep whatever was read before
     * the throw.
     */
    public void initWithUserSetValues(SharedPreferences sp) {
        try {
            enableSW = sp.getBoolean("EQ_SF_ENABLE",false);
            enableEQ = sp.getBoolean("EQ_EQ_ENABLE",true);
            enableFI = sp.getBoolean("EQ_FI_ENABLE",true);
            enableEF = sp.getBoolean("EQ_EF_ENABLE",false);
            enableBB = sp.getBoolean("EQ_BB_ENABLE",true);
            enableTB = sp.getBoolean("EQ_TB_ENABLE",false);
            enableXS = sp.getBoolean("EQ_XS_ENABLE",true);
            enable2X = sp.getBoolean("EQ_X2_ENABLE",false);

            prefEQ = sp.getBoolean("EQ_PREF",true);
            prefVB = sp.getBoolean("VB_PREF",true);

            // Stored ints are narrowed to short without a range check.
            eqpresetIndex = (short) sp.getInt("EQ_IN_PRESET",0);
            rvbIndex = (short) sp.getInt("EQ_IN_REVERB",0);

            bassBoostLevel = (short) sp.getInt("EQ_BB_LEVEL",0);
            virtualizerLevel = (short) sp.getInt("EQ_VI_LEVEL",0);
            trebleBoostLevel = (short) sp.getInt("EQ_TB_LEVEL",0);

            enhancedVolume = (short) sp.getInt("EQ_X2_LEVEL",1);
        } catch (ClassCastException e) {
            enableSW = false;
            enableEQ = true;
            enableFI = true;
            enableEF = false;
            enableBB = true;
            enableTB = false;
            enableXS = true;
            enable2X = false;

            eqpresetIndex = 0;
            rvbIndex = 0;

            bassBoostLevel = 0;
            virtualizerLevel = 0;
            trebleBoostLevel = 0;
            enhancedVolume = 1;
        }
    }

    /**
     * Acts only when an equalizer exists and the value changes; with prefEQ false the flag changes
     * without touching the engine. The finally block saves the current flag even when nothing
     * changed or the call failed.
     */
    public void setEqualizer  (boolean enable) {
        synchronized (monitor) {
            try { 
                if(enable!=enableEQ && mEqualizer!=null){
                    if(prefEQ) 
                        mEqualizer.setEnabled(enable);
                    enableEQ = enable;
                }
            } catch (IllegalStateException e) {
                Log.e("Candy-MediaPlayer", "Equalizer state exception.");
            } finally {
                mService.sp.edit().putBoolean("EQ_EQ_ENABLE",enableEQ).commit();
            }
        }
    }

    /**
     * Only a built-in preset that differs from the current one reaches the engine, whose resulting
     * band levels are then read back and saved as the custom curve.
     */
    public void applyEqualizerPreset(short pos) { 
        synchronized (monitor) {
            try {
                if(mEqualizer!=null && pos<npresets && mEqualizer.getCurrentPreset() != pos){
                    mEqualizer.usePreset(pos);
                    for (short i = 0; i < nbands; i++) {
                        bandLevels[i] = mEqualizer.getBandLevel(i);
                        mService.sp.edit().putInt("EQ_BL_LEVEL_"+i, bandLevels[i]).commit();
                    }
                }
                // Returning inside try still runs finally, so eqpresetIndex and the saved preset
                // become pos even when nothing was applied; with 5 presets, pos 5 selects Custom
                // so a later setEnabled applies bandLevels.
                return ;

            } catch (IllegalArgumentException e) {
                // An unsupported preset falls back to preset 0, and the finally block records 0.
                pos = 0;
                mEqualizer.usePreset(pos);
                Log.e("Candy-MediaPlayer", "Equalizer engine don't support given preset.");
            } catch (IllegalStateException e) {
                Log.e("Candy-MediaPlayer", "Equalizer engine not in a state to use preset.");
            } catch (UnsupportedOperationException e) {
                Log.e("Candy-MediaPlayer", "Equalizer engine not supports use preset.");
            } finally {
                eqpresetIndex = pos;
                mService.sp.edit().putInt("EQ_IN_PRESET", pos).commit();
            }
        }
    }

    /**
     * Each effect in the group toggles only when its own switch is on; any change also rebuilds
     * the filter text, which sends the off flags when software filters are disabled.
     */
    public void setFilters  (boolean enable) {
        synchronized (monitor) {
            try { 
                if(enable!=enableFI){
                    if(mBassBoost!=null && hasBassBoost && enableBB && prefEQ) {
                        mBassBoost.setEnabled(enable);
                    }
                    if(mVirtualizer!=null && hasVirtualizer && enableXS && prefEQ) {
                        mVirtualizer.setEnabled(enable);
                    }
                    enableFI = enable;
                    updateFilterText();
                }
            } catch (IllegalStateException e) {
                Log.e("Candy-MediaPlayer", "Equalizer state exception.");
            } finally {
                mService.sp.edit().putBoolean("EQ_FI_ENABLE",enableFI).commit();
            }
        }
    }

    public void setReverb   (boolean enable) {
        synchronized (monitor) {
            try {
                if(enable!=enableEF){
                    if(mReverb!=null && prefEQ)
                        mReverb.setEnabled(enable);
                    enableEF = enable;
                }
            } catch (Exception e) {
            } finally {
                mService.sp.edit().putBoolean("EQ_EF_ENABLE",enableEF).commit();
            }
        }
    }

    /**
     * The filter text is rebuilt only when software filters are on, because the bass section
     * depends on enableBB.
     */
    public void  setBassBoost(boolean enable) {
        synchronized (monitor) {
            try {
                if(enable!=enableBB) {
                    if(mBassBoost!=null && prefEQ) 
                        mBassBoost.setEnabled(enable);
                    enableBB = enable;
                }
            } catch (Exception e) {
            } finally {
                if(enableSW)
                    updateFilterText();
                mService.sp.edit().putBoolean("EQ_BB_ENABLE",enableBB).commit();
            }
        }
    }

    /**
     * Treble has no hardware effect and exists only in the software filter string.
     */
    public void  setTrebleBoost(boolean enable) {
        synchronized (monitor) {
            enableTB = enable;
            if(enableSW && prefEQ)
                updateFilterText();
            mService.sp.edit().putBoolean("EQ_TB_ENABLE",enableTB).commit();
        }
    }

    public void  setExtendedStereo(boolean enable) {
        synchronized (monitor) {
            try { 
                if(enable!=enableXS){
                    if(mVirtualizer!=null && prefEQ)
                        mVirtualizer.setEnabled(enable);
                    enableXS = enable;
                }
            } catch (Exception e) {
            } finally {
                if(enableSW)
                    updateFilterText();
                mService.sp.edit().putBoolean("EQ_XS_ENABLE",enableXS).commit();
            }
        }
    }

    public void  setEnhancedVolume(boolean enable) {
        synchronized (monitor) {
            enable2X = enable;
            if(enableSW)
                updateFilterText();
            mService.sp.edit().putBoolean("EQ_X2_ENABLE",enable2X).commit();
        }
    }

    /**
     * The refresh runs unconditionally so that turning the filters off still sends the decoder the
     * off flag.
     */
    public void setSWFilters(boolean enable) {
        synchronized (monitor) {
            enableSW = enable;
            updateFilterText();
            mService.sp.edit().putBoolean("EQ_SF_ENABLE",enableSW).commit();
        }
    }

    /**
     * Reused buffer allocated by the constructor; the callers in this class invoke
     * updateFilterText while holding the monitor.
     */
    StringBuffer filters;
    /**
     * Builds a comma-separated filter chain from the enabled sections in the order bass,
     * extrastereo, treble, volume; Locale.US keeps a dot as the decimal separator whatever the
     * device locale.
     */
    public void updateFilterText() {
        filters.setLength(0); float tmp;
        if(enableSW && enableFI && prefEQ) {
            if(enableBB) {
                filters.append("bass=g=");
                // Strength 0 to 1000 maps to gain 0.00 to 6.00, so 500 gives 3.00.
                tmp = (float)(6*bassBoostLevel)/(float)1000;
                filters.append(String.format(Locale.US, "%.2f",tmp));
                filters.append(":f=60:width_type=q:w=2");
            }
            if(enableXS) {
                if(filters.length()!=0)
                    filters.append(",");
                filters.append("extrastereo=m=");
                // m = 3*level/1000 - 1, so 0 gives -1.00, 500 gives 0.50 and 1000 gives 2.00.
                tmp = (float)(3*virtualizerLevel)/(float)1000 - 1;
                filters.append(String.format(Locale.US, "%.2f",tmp));
            }
            if(enableTB) {
                if(filters.length()!=0)
                    filters.append(",");
                filters.append("treble=g=");
                tmp = (float)(6*trebleBoostLevel)/(float)1000;
                filters.append(String.format(Locale.US, "%.2f",tmp));
                filters.append(":f=3600:width_type=q:w=2");
            }
            if(enable2X && prefVB) {
                if(filters.length()!=0)
                    filters.append(",");
                filters.append("volume=volume=");
                // volume = 2.5*level/1000 - 0.5, so 200 gives 0.00 and 1000 gives 2.00; the
                // default level 1 gives -0.4975, printed as -0.50.
                tmp = (2.5f*enhancedVolume)/(float)1000 - 0.5f;
                filters.append(String.format(Locale.US, "%.2f",tmp));
            }
            // The pass-through filter keeps the string from being empty when every section is off.
            if(filters.length()==0)
                filters.append("anull");
            // The string is handed over before the decoder flags; flag 5 is 1 here and 0 in the
            // else branch, while flag 4 is 1 in both.
            mService.candyUpdateFilterString(filters.toString());
            mService.setdecoderdata(5,1);
            mService.setdecoderdata(4,1);          
        } else { 
            mService.setdecoderdata(5,0);
            mService.setdecoderdata(4,1);
        }
    }

}
