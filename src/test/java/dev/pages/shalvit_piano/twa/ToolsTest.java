/*
 * Tests the chord and scale finders, the Circle of Fifths, its chord pads and the progression
 * built from them, all through clicks on the main activity. marked samples the finders' gold dot
 * high on a key, and lit samples the key's own lit colour, so the two are told apart. Sound is
 * checked with AudioOut.peakOfNext, and timed steps use App.idle.
 */
package dev.pages.shalvit_piano.twa;

import static android.view.MotionEvent.ACTION_DOWN;
import static dev.pages.shalvit_piano.twa.KeyboardTest.gold;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 9 to 13: the chord and scale finders, the Circle of Fifths, its pads and the progression. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {
    private ActivityController<MainActivity> app;
    private MainActivity screen;
    private PianoView piano;
    private View root;

    @Before public void start() {
        app = App.start();
        screen = app.get();
        piano = screen.piano;
        root = screen.getWindow().getDecorView();
    }

    @After public void close() { app.pause().stop().destroy(); }

    /** Whether the key shows the finders' gold dot. */
    private boolean marked(int midi) {
        // lip is the smaller of 16% of a white key's width and 4.5% of the height. With w = 60 and
        // h = 400, lip = 9.6, so a black key is sampled at 248 - 14.4 = 233.6 and a white key at
        // 264, each at the key's centre.
        float w = piano.getWidth() / (float) piano.getWhitesVisible(), h = piano.getHeight();
        float lip = Math.min(w * 0.16f, h * 0.045f);
        float x = (piano.keyLeftX(midi) + piano.keyRightX(midi)) / 2f;
        return gold(App.pixel(piano, x, PianoView.isBlack(midi) ? h * 0.62f - lip * 1.5f : h * 0.66f));
    }

    private boolean lit(int midi) {
        float[] at = App.key(piano, midi);
        return gold(App.pixel(piano, at[0], at[1]));
    }

    private void click(String... texts) { for (String t : texts) App.click(root, t); }

    @Test public void theChordFinderMarksNamesAndPlaysTheChord() throws Exception {
        click("Chords", "D", "Minor");
        assertEquals("Dm: D F A", screen.finderText.getText().toString());
        assertTrue(marked(62) && marked(65) && marked(69));
        // E (64) and F# (66) are not in D minor, so they carry no dot.
        assertFalse(marked(64) || marked(66));
        click("Play");
        assertTrue(AudioOut.peakOfNext(3) > 1000);
        assertTrue(lit(62) && lit(65) && lit(69));
        App.idle(700);
        // The chord played by Play is no longer lit 700 ms later.
        assertFalse(lit(62));

        click("G", "7");
        assertEquals("G7: G B D F", screen.finderText.getText().toString());
        assertTrue(marked(67) && marked(71) && marked(74) && marked(77));
        click("Clear");
        assertFalse(marked(67) || marked(62));
        assertEquals("", screen.finderText.getText().toString());
    }

    @Test public void theScaleFinderMarksEveryOctaveAndListsTheNotesInOrder() {
        click("Scales", "A", "Natural Minor");
        assertEquals("A Natural Minor: A B C D E F G", screen.finderText.getText().toString());
        // Dots cover more than one octave: A3, C4, C5 and G5.
        assertTrue(marked(57) && marked(60) && marked(72) && marked(79));
        assertFalse(marked(61) || marked(66));
        click("E", "Major");
        assertEquals("E Major: E F# G# A B C# D#", screen.finderText.getText().toString());
        // Switching to E major moves the dots to F#, C# and E and clears C and F.
        assertTrue(marked(66) && marked(61) && marked(76));
        assertFalse(marked(60) || marked(65));
    }

    private CircleView circle() {
        return App.all(root, CircleView.class).get(0);
    }

    /** A point on the ring at the given angle clockwise from the top, at the given part of the radius. */
    private static float[] onRing(View c, double degrees, double part) {
        // The radius is half the shorter side less 6 px. Angles run clockwise from the top, so y
        // subtracts the cosine because screen y grows downward. On a 212 px square, r = 100, and
        // 30° at 0.7 gives (141, 45.4).
        float r = Math.min(c.getWidth(), c.getHeight()) / 2f - 6f;
        double a = Math.toRadians(degrees);
        return new float[]{(float) (c.getWidth() / 2f + Math.sin(a) * r * part),
                (float) (c.getHeight() / 2f - Math.cos(a) * r * part)};
    }

    @Test public void aTapOnTheCircleShowsThatKeysChordsAsPadsInMajorOrMinor() {
        click("Circle");
        // 30° falls in the middle of the wedge after the top one, so the pads are G's chords.
        App.tap(circle(), onRing(circle(), 30, 0.7));
        for (String pad : new String[]{"I  G", "ii  Am", "iii  Bm", "IV  C", "V  D", "vi  Em"}) {
            assertNotNull(pad, App.find(root, pad));
        }
        // Switching to minor keeps G and lists its natural minor chords.
        click("Minor");
        for (String pad : new String[]{"i  Gm", "ii°  Adim", "III  A#", "iv  Cm", "v  Dm", "VI  D#"}) {
            assertNotNull(pad, App.find(root, pad));
        }
    }

    @Test public void aPadPlaysItsFullChord() throws Exception {
        // In the starting key, the V pad is G, and it plays and lights G, B and D.
        click("Circle", "V  G");
        assertTrue(AudioOut.peakOfNext(3) > 1000);
        assertTrue(lit(67) && lit(71) && lit(74));
    }

    @Test public void padsBuildAProgressionThatPlaysInOrderAndClears() {
        click("Circle", "I  C", "V  G", "vi  Am", "IV  F");
        assertEquals("C – G – Am – F", screen.progressionText.getText().toString());
        // Waits out the lit keys of the last pad before Play is checked.
        App.idle(700);
        click("Play");
        assertTrue(lit(60) && lit(64) && !lit(71));
        // Chords follow 625 ms apart. Each step lights the new chord and clears the notes the old
        // one does not share.
        App.idle(625);
        assertTrue(lit(67) && lit(71) && !lit(64));
        App.idle(625);
        assertTrue(lit(69) && lit(72) && !lit(71));
        click("Clear");
        assertEquals("", screen.progressionText.getText().toString());
    }

    @Test public void circleTapsMapWedgeEdgesAndIgnoreTheHub() {
        CircleView c = new CircleView(RuntimeEnvironment.getApplication());
        // A 212 px square, with no activity around it, gives a ring radius of 100.
        c.layout(0, 0, 212, 212);
        List<Integer> chosen = new ArrayList<>();
        c.setListener(chosen::add);
        // 14° and 346° fall in wedge 0 and 16° in wedge 1, so each wedge spans 15° either side of
        // its centre.
        App.touch(c, ACTION_DOWN, onRing(c, 14, 0.8));
        App.touch(c, ACTION_DOWN, onRing(c, 16, 0.8));
        App.touch(c, ACTION_DOWN, onRing(c, 346, 0.8));
        // A point at 0.2 of the radius is in the hub, and (1, 1) is about 148 px from the centre,
        // outside the ring. Neither is reported.
        App.touch(c, ACTION_DOWN, onRing(c, 200, 0.2));
        App.touch(c, ACTION_DOWN, 1, 1);
        assertEquals(List.of(0, 1, 0), chosen);
        assertEquals(0, c.getSelected());
    }
}
