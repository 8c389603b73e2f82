/*
 * Tests the external SRT parser inside a service built by Robolectric, with the service's decoder
 * wired to that parser. load writes a file and polls until the parser, which works on its own
 * thread, reports the subtitle present. getSubtitle fills the shared text buffer and returns the
 * caption's start and end in hundredths of a second. With duration_current at 4000, the end of the
 * file is 400000.
 */
package nordavel.canny.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import nordavel.canny.mp.CannyPlaybackService;
import nordavel.canny.mp.CannySubtitleDecoder;

/** The SRT rules the external subtitles rest on: blocks, times, lookup by time, names, removal. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    CannyPlaybackService service;
    CannyExtSubtitleParser parser;
    StringBuffer text = new StringBuffer();

    @Before
    public void setUp() {
        service = Robolectric.setupService(CannyPlaybackService.class);
        parser = new CannyExtSubtitleParser(service);
        service.csd = new CannySubtitleDecoder(service, parser);
        service.duration_current = 4000;
    }

    /** Loads the file as the player does, waiting for the detection thread. */
    boolean load(String name, String srt) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), srt.getBytes("UTF-8"));
        parser.getSubtitlefromFile(f.getPath());
        // Waits at most about five seconds (500 × 10 ms); false means the file was rejected or not
        // detected in time.
        for (int i = 0; i < 500 && !parser.isExist; i++)
            Thread.sleep(10);
        return parser.isExist;
    }

    double[] at(double pts) {
        return parser.getSubtitle(text, pts);
    }

    @Test
    public void blocksBecomeCaptionsKeyedByTheirStartInHundredths() throws Exception {
        // The blank lines at the start, the block with an unreadable hour, the CRLF endings and
        // the missing final blank line are each cases the parser must survive.
        assertTrue(load("film.srt", "\n\n1\n00:00:00,500 --> 00:00:01,200\nFirst line\n  second line  \n\n\n"
                + "2\n00:00:00,500 --> 00:00:02,000\nSame start\n\n"
                + "3\nxx:00:03,000 --> 00:00:04,000\nBad time\n\n"
                + "4\r\n01:02:03,450 --> 01:02:05,000\r\nLast, no blank line"));
        // 0.5 s and 1.2 s give 50 and 120; lines are trimmed, and each ends with a newline.
        assertArrayEquals(new double[] { 50, 120 }, at(0), 0);
        assertEquals("First line\nsecond line\n", text.toString());
        assertArrayEquals(new double[] { 50, 200 }, at(51), 0);
        assertEquals("Same start\n", text.toString());
        // Block 3 is dropped; 01:02:03,450 is 3723.45 s, which gives 372345.
        assertArrayEquals(new double[] { 372345, 372500 }, at(52), 0);
        assertEquals("Last, no blank line\n", text.toString());
        // past the last caption: nothing until the end of the file
        assertArrayEquals(new double[] { 372346, 400000 }, at(372346), 0);
        assertEquals("", text.toString());
    }

    @Test
    public void aFileMayEndOnAnIndexOrATimeLine() throws Exception {
        String srt = "1\n00:00:01,000 --> 00:00:02,000\nHello\n\n2";
        assertTrue(load("index.srt", srt));
        // The second file adds a time line with no text; both files load, and the first caption
        // still reads correctly.
        assertTrue(load("time.srt", srt + "\n00:00:03,000 --> 00:00:04,000\n"));
        assertArrayEquals(new double[] { 100, 200 }, at(100), 0);
        assertEquals("Hello\n", text.toString());
    }

    @Test
    public void onlySrtNamesLoadAndRemovingClearsThem() throws Exception {
        String srt = "1\n00:00:01,000 --> 00:00:02,000\nHello\n";
        assertFalse(load("film.txt", srt));
        // The extension check ignores case.
        assertTrue(load("film.SRT", srt));
        parser.removeExtSubtitle();
        assertFalse(parser.isExist);
        // With nothing loaded, one empty interval covers the whole file.
        assertArrayEquals(new double[] { 0, 400000 }, at(0), 0);
    }
}
