package nordavel.canny;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Media files for tests, and waits on the main looper. */
public final class TestMedia {

    /** Writes a 16-bit PCM WAV holding a 440 Hz sine tone, making the parent folders. */
    public static File writeWav(File f, double seconds, int sampleRate, int channels) throws IOException {
        int frames = (int) (seconds * sampleRate);
        byte[] pcm = new byte[frames * channels * 2];
        for (int i = 0, p = 0; i < frames; i++) {
            short v = (short) (Math.sin(2 * Math.PI * 440 * i / sampleRate) * 8000);
            for (int c = 0; c < channels; c++) {
                pcm[p++] = (byte) v;
                pcm[p++] = (byte) (v >> 8);
            }
        }
        AudioFormat format = new AudioFormat(sampleRate, 16, channels, true, false);
        f.getParentFile().mkdirs();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, frames),
                AudioFileFormat.Type.WAVE, f);
        return f;
    }

    /** Runs the main looper until the condition holds, failing after 15 seconds. */
    public static void until(BooleanSupplier c) {
        long end = System.currentTimeMillis() + 15000;
        while (!c.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
    }

    /** Runs the main looper for ms of real time. */
    public static void sleep(long ms) {
        long end = System.currentTimeMillis() + ms;
        until(() -> System.currentTimeMillis() >= end);
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
