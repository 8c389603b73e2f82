/*
 * Stand-in for a device's audio effect engines (Equalizer, BassBoost, Virtualizer, PresetReverb),
 * which Robolectric keeps only as a parameter store: no effects are reported, the equalizer has
 * no presets, no level range and no centre frequencies, and strength is unsupported. install()
 * reports the four effects; the shadows (registered in robolectric.properties) give the equalizer
 * five bands from -15 to +15 dB and presets that move the bands (a band moved by hand gives the
 * custom preset), and bass boost and virtualizer a settable strength. Everything set is kept by
 * Robolectric's ShadowAudioEffect.
 */
package standin;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

public class DeviceAudioEffects {

    static final int[] CENTER_FREQ = {60000, 230000, 910000, 3600000, 14000000}; // mHz
    static final short[] LEVEL_RANGE = {-1500, 1500}; // mB
    static final String[] PRESETS = {"Normal", "Classical", "Dance", "Flat", "Rock"};
    static final short[][] CURVES = {
            {300, 0, 0, 0, 300}, {500, 300, -200, 400, 400}, {600, 0, 200, 400, 100},
            {0, 0, 0, 0, 0}, {500, 300, -100, 300, 500}};

    /** Reports the four effect types, as queryEffects does on a device. */
    public static void install() {
        UUID[] types = {AudioEffect.EFFECT_TYPE_EQUALIZER, AudioEffect.EFFECT_TYPE_BASS_BOOST,
                AudioEffect.EFFECT_TYPE_VIRTUALIZER, AudioEffect.EFFECT_TYPE_PRESET_REVERB};
        for (UUID t : types)
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(t.toString(),
                    UUID.nameUUIDFromBytes(t.toString().getBytes()).toString(),
                    AudioEffect.EFFECT_INSERT, "Device " + t, "standin"));
    }

    static ByteBuffer value(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
    }

    static byte[] ints(int... v) {
        ByteBuffer b = value(4 * v.length);
        for (int i : v)
            b.putInt(i);
        return b.array();
    }

    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer p) {
            ByteBuffer k = p.duplicate().order(ByteOrder.nativeOrder());
            int arg = k.limit() >= 8 ? k.getInt(4) : 0;
            ByteBuffer v;
            switch (k.getInt(0)) {
                case Equalizer.PARAM_NUM_BANDS:
                    v = value(2).putShort((short) CENTER_FREQ.length);
                    break;
                case Equalizer.PARAM_LEVEL_RANGE:
                    v = value(4).putShort(LEVEL_RANGE[0]).putShort(LEVEL_RANGE[1]);
                    break;
                case Equalizer.PARAM_BAND_LEVEL:
                    v = value(2).putShort((short) 0);
                    break;
                case Equalizer.PARAM_CENTER_FREQ:
                    v = value(4).putInt(CENTER_FREQ[arg]);
                    break;
                case Equalizer.PARAM_CURRENT_PRESET:
                    v = value(2).putShort((short) 0);
                    break;
                case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                    v = value(2).putShort((short) PRESETS.length);
                    break;
                case Equalizer.PARAM_GET_PRESET_NAME:
                    byte[] name = PRESETS[arg].getBytes(StandardCharsets.ISO_8859_1);
                    v = value(name.length + 1).put(name).put((byte) 0);
                    break;
                default:
                    return Optional.empty();
            }
            v.flip();
            return Optional.of(v);
        }

        /**
         * Using a preset sets every band to the preset's level; a band level set by hand makes
         * the current preset the custom one.
         */
        @Override
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            int status = super.native_setParameter(psize, param, vsize, value);
            int key = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(0);
            if (status == 0 && psize == 4 && key == Equalizer.PARAM_CURRENT_PRESET) {
                short[] curve = CURVES[ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0)];
                for (int b = 0; b < curve.length; b++)
                    super.native_setParameter(8, ints(Equalizer.PARAM_BAND_LEVEL, b), 2,
                            value(2).putShort(curve[b]).array());
            } else if (status == 0 && key == Equalizer.PARAM_BAND_LEVEL)
                super.native_setParameter(4, ints(Equalizer.PARAM_CURRENT_PRESET), 2,
                        value(2).putShort((short) -1).array()); // custom
            return status;
        }
    }

    /** Strength is supported, and starts at 0. */
    public static class StrengthEffect extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer p) {
            ByteBuffer k = p.duplicate().order(ByteOrder.nativeOrder());
            ByteBuffer v;
            if (k.getInt(0) == BassBoost.PARAM_STRENGTH_SUPPORTED)
                v = value(4).putInt(1);
            else if (k.getInt(0) == BassBoost.PARAM_STRENGTH)
                v = value(2).putShort((short) 0);
            else
                return Optional.empty();
            v.flip();
            return Optional.of(v);
        }
    }

    @Implements(BassBoost.class)
    public static class DeviceBassBoost extends StrengthEffect {
    }

    @Implements(Virtualizer.class)
    public static class DeviceVirtualizer extends StrengthEffect {
    }
}
