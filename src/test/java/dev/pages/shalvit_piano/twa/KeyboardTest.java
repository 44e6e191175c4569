/*
 * Drives the main activity's keyboard with touches and button clicks and checks the results three
 * ways: sound peaks read from AudioOut, gold pixels sampled on the piano and mini keyboards, and
 * texts shown on screen. Each test gets a fresh activity from App.start in start. close puts the
 * shared App.pressure back to 0.5 before tearing the activity down, so the pressure set in
 * aFirmerTouchPlaysLouder does not carry into later tests.
 */
package dev.pages.shalvit_piano.twa;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 2, 3, 4 and 8: the keyboard, the chord name, the voices and moving around the keys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardTest {
    private ActivityController<MainActivity> app;
    private MainActivity screen;
    private PianoView piano;

    @Before public void start() {
        app = App.start();
        screen = app.get();
        piano = screen.piano;
    }

    @After public void close() {
        App.pressure = 0.5f;
        app.pause().stop().destroy();
    }

    /**
     * A pixel counts as lit when its red channel is above 0xC0 and its blue is below 0x90, so a
     * white key, which is high in all three channels, fails on blue.
     */
    static boolean gold(int c) { return Color.red(c) > 0xC0 && Color.blue(c) < 0x90; }

    /** A point low on the given white key of the mini keyboard, which starts at MIDI 36. */
    static float[] onMini(MiniKeyboardView mini, int midi) {
        // Counts the white keys from 36 up to, but not including, midi. For MIDI 60 that is two
        // full octaves of 7 whites, so index 14. For a black key the point lands on the white key
        // just above it.
        int index = 0;
        for (int m = 36; m < midi; m++) if (!PianoView.isBlack(m)) index++;
        // Each white key gets an equal slot across the full range, and x is the centre of slot
        // index. y sits at 80% of the view height, low on the key.
        float w = mini.getWidth() / (float) PianoView.totalWhites();
        return new float[]{(index + 0.5f) * w, mini.getHeight() * 0.8f};
    }

    @Test public void aTouchSoundsItsNoteAndLightsItOnBothKeyboards() throws Exception {
        // Before any touch, two fresh chunks must be fully silent.
        assertEquals(0, AudioOut.peakOfNext(2));
        float[] c4 = App.key(piano, 60), mini = onMini(screen.mini, 60);
        App.touch(piano, ACTION_DOWN, c4);
        // peakOfNext waits for three new chunks, so the note has reached the output before its
        // loudness is tested against 1000.
        assertTrue(AudioOut.peakOfNext(3) > 1000);
        assertTrue(gold(App.pixel(piano, c4[0], c4[1])));
        assertTrue(gold(App.pixel(screen.mini, mini[0], mini[1])));
        App.touch(piano, ACTION_UP, c4);
        // Lifting the finger must clear the gold on both keyboards.
        assertFalse(gold(App.pixel(piano, c4[0], c4[1])));
        assertFalse(gold(App.pixel(screen.mini, mini[0], mini[1])));
    }

    @Test public void aFirmerTouchPlaysLouder() throws Exception {
        float[] c4 = App.key(piano, 60);
        int[] peaks = new int[2];
        for (int i = 0; i < 2; i++) {
            // The first pass is soft at 0.1 and the second firm at 0.9.
            App.pressure = i == 0 ? 0.1f : 0.9f;
            App.touch(piano, ACTION_DOWN, c4);
            peaks[i] = AudioOut.peakOfNext(3);
            App.touch(piano, ACTION_UP, c4);
            // Thirty chunks after the release let the soft note fade, so it does not add to the
            // firm pass.
            AudioOut.peakOfNext(30);
        }
        // The firm peak must be above 1.5 times the soft one, in integer maths. For example, a
        // soft peak of 2000 needs a firm peak above 3000.
        assertTrue(peaks[1] > peaks[0] * 3 / 2);
    }

    @Test public void theLidShinesOnlyWhileTheScreenShows() {
        HeaderView lid = screen.lid;
        // Idles until 750 ms past the next multiple of 7000 ms of uptime. From an uptime of 10000
        // ms: 10000 % 7000 = 3000, so idle 4000 + 750 = 4750, reaching 14750 = 14000 + 750.
        App.idle(7000 - SystemClock.uptimeMillis() % 7000 + 750);
        float x = lid.getWidth() / 2f, y = lid.getHeight() * 0.3f;
        assertTrue(Color.red(App.pixel(lid, x, y)) > 0x30);
        app.pause();
        // Once paused, the same point must show exactly this solid colour.
        assertEquals(0xFF14264C, App.pixel(lid, x, y));
        app.resume();
    }

    @Test public void theChordHeldIsNamedAsItChanges() {
        float[] c = App.key(piano, 60), e = App.key(piano, 64), g = App.key(piano, 67);
        App.touch(piano, ACTION_DOWN, c);
        // Coordinates come as x,y pairs, one pair per pointer still down, so each POINTER_DOWN
        // lists every finger, the new one included.
        App.touch(piano, ACTION_POINTER_DOWN, c[0], c[1], e[0], e[1]);
        App.touch(piano, ACTION_POINTER_DOWN, c[0], c[1], e[0], e[1], g[0], g[1]);
        assertEquals("C", screen.chordText.getText().toString());
        // With one of the three pointers lifted, the two notes left are named as a pair, "C · E",
        // not as a chord.
        App.touch(piano, ACTION_POINTER_UP, c[0], c[1], e[0], e[1], g[0], g[1]);
        assertEquals("C · E", screen.chordText.getText().toString());
        // A cancel drops every held note, so the chord text goes empty.
        App.touch(piano, ACTION_CANCEL, c[0], c[1], e[0], e[1]);
        assertEquals("", screen.chordText.getText().toString());
    }

    @Test public void aVoiceButtonChangesTheEngine() {
        App.click(screen.getWindow().getDecorView(), "Flute");
        assertEquals(PianoEngine.FLUTE, screen.engine.getInstrument());
    }

    @Test public void octavesKeysAndLabelsMoveTheKeyboardAndTheMiniWindow() {
        float[] e6 = onMini(screen.mini, 88);
        int outside = App.pixel(screen.mini, e6[0], e6[1]);
        // MIDI 88 (E6) lies outside the starting range A3–A5 and inside A4–A6 after "Oct +". At
        // that point the mini keyboard's pixel loses blue once it falls inside the window.
        assertEquals("A3 – A5", screen.rangeText.getText().toString());
        App.click(screen.getWindow().getDecorView(), "Oct +");
        assertEquals("A4 – A6", screen.rangeText.getText().toString());
        assertTrue(Color.blue(App.pixel(screen.mini, e6[0], e6[1])) < Color.blue(outside));

        App.tap(screen.mini, onMini(screen.mini, 60));
        // Tapping C4, white index 14 from MIDI 36, centres the 15 visible whites on it: the base
        // is 14 - 15 / 2 = 7, which is C3, and 15 whites from C3 end on C5.
        assertEquals(14 - 15 / 2, piano.baseWhiteIndex());
        assertEquals("C3 – C5", screen.rangeText.getText().toString());

        App.click(screen.getWindow().getDecorView(), "Keys +");
        // "Keys +" adds one white key, giving 16, and the range grows on the right from C5 to D5.
        assertEquals(16, piano.getWhitesVisible());
        assertEquals("C3 – D5", screen.rangeText.getText().toString());
        App.click(screen.getWindow().getDecorView(), "Labels");
        assertFalse(piano.getLabels());
    }

    @Test public void blackKeysWinOnTheUpperPartAndWhitesBelow() {
        // One pixel inside C4's right edge is also under C#4. At 30% of the height the black key
        // wins (61); at 90% the white key wins (60).
        float edge = piano.keyRightX(60) - 1;
        App.touch(piano, ACTION_DOWN, edge, piano.getHeight() * 0.3f);
        assertEquals(Collections.singleton(61), piano.getHeldNotes());
        App.touch(piano, ACTION_UP, edge, piano.getHeight() * 0.3f);
        App.touch(piano, ACTION_DOWN, edge, piano.getHeight() * 0.9f);
        assertEquals(Collections.singleton(60), piano.getHeldNotes());
    }

    @Test public void slidingPlaysAGlissandoAndLeavingTheKeysLetsGo() {
        float[] c = App.key(piano, 60), d = App.key(piano, 62);
        App.touch(piano, ACTION_DOWN, c);
        // Sliding from C4 to D4 swaps the held note, and the chord text names the single note.
        App.touch(piano, ACTION_MOVE, d);
        assertEquals(Collections.singleton(62), piano.getHeldNotes());
        assertEquals("D4", screen.chordText.getText().toString());
        // Sliding below the view releases the note. Sliding back onto D4 must not press it again.
        App.touch(piano, ACTION_MOVE, d[0], piano.getHeight() + 10);
        assertTrue(piano.getHeldNotes().isEmpty());
        App.touch(piano, ACTION_MOVE, d);
        assertTrue(piano.getHeldNotes().isEmpty());
    }

    @Test public void afterMoreKeysTouchesMeetTheNewKeyWidths() {
        piano.setWhitesVisible(16);
        // After widening to 16 whites, the centre of the 16th slot (15.5 / 16 of the width) must
        // hit the top key. This only holds if touches use the new key widths.
        float x = piano.getWidth() * 15.5f / 16f;
        App.touch(piano, ACTION_DOWN, x, piano.getHeight() * 0.9f);
        assertEquals(Collections.singleton(piano.getTopMidi()), piano.getHeldNotes());
    }
}
