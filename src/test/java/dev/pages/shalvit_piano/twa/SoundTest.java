/*
 * Tests the sustain pedal, transposing key, sound sliders and metronome through clicks on the main
 * activity, reading the engine's getters, on-screen texts and AudioOut's peaks. Silence is checked
 * by discarding 30 chunks so a released note can fade, then requiring a peak of 0 over the next
 * three. Each test starts a fresh activity, with C4's touch point worked out once in start.
 */
package dev.pages.shalvit_piano.twa;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 5, 6, 7 and 14: sustain, the playing key, the sound controls and the metronome. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    private ActivityController<MainActivity> app;
    private MainActivity screen;
    private View root;
    private float[] c4;

    @Before public void start() {
        app = App.start();
        screen = app.get();
        root = screen.getWindow().getDecorView();
        c4 = App.key(screen.piano, 60);
    }

    @After public void close() { app.pause().stop().destroy(); }

    /**
     * Presses and lifts C4 at once.
     */
    private void strike() {
        App.touch(screen.piano, ACTION_DOWN, c4);
        App.touch(screen.piano, ACTION_UP, c4);
    }

    @Test public void thePedalKeepsLiftedKeysSoundingUntilItIsReleased() throws Exception {
        strike();
        AudioOut.peakOfNext(30);
        // Without sustain, the lifted key has died out by the time 30 chunks have passed.
        assertEquals(0, AudioOut.peakOfNext(3));

        App.click(root, "Sustain");
        assertTrue(screen.engine.isSustain());
        strike();
        AudioOut.peakOfNext(30);
        // With the pedal down, the lifted key still sounds after the same 30 chunks.
        assertTrue(AudioOut.peakOfNext(3) > 1000);
        App.click(root, "Sustain");
        assertFalse(screen.engine.isSustain());
        AudioOut.peakOfNext(30);
        // Lifting the pedal lets the sustained note end.
        assertEquals(0, AudioOut.peakOfNext(3));
    }

    @Test public void theKeyChosenTransposesAndANoteHeldAcrossItStillEnds() throws Exception {
        // C4 goes down in key C and comes up in key D, two semitones higher. The silence that
        // follows needs the release to end the note that was started before the key changed.
        App.touch(screen.piano, ACTION_DOWN, c4);
        App.click(root, "Key C");
        App.click(root, "D");
        assertEquals(2, screen.engine.getTranspose());
        assertEquals("Key D", screen.keyText.getText().toString());
        App.touch(screen.piano, ACTION_UP, c4);
        AudioOut.peakOfNext(30);
        assertEquals(0, AudioOut.peakOfNext(3));
    }

    @Test public void theTopKeyTransposedUpKeepsSoundingOnALowRateOutput() throws Exception {
        screen.engine.stop();
        // The engine is restarted with an AudioManager whose getProperty answers "22050" for every
        // key.
        screen.engine.start(new AudioManager(screen) {
            @Override public String getProperty(String key) { return "22050"; }
        });
        App.click(root, "Key C");
        App.click(root, "B");
        // In key B, the highest key is shifted up further and must still sound.
        screen.engine.noteOn(PianoView.MAX_MIDI, 1f);
        assertTrue(AudioOut.peakOfNext(3) > 1000);
    }

    @Test public void theSlidersStartFromTheEngineAndSetIt() throws Exception {
        App.click(root, "Sound");
        List<SeekBar> bars = App.all(root, SeekBar.class);
        // There are four sliders, and the last one starts at 85.
        assertEquals(4, bars.size());
        assertEquals(85, bars.get(3).getProgress());
        bars.get(0).setProgress(50);
        bars.get(1).setProgress(20);
        bars.get(2).setProgress(70);
        // The first three map progress / 100 onto reverb, chorus and delay, so 50 gives 0.5.
        assertEquals(0.5f, screen.engine.getReverb(), 1e-6);
        assertEquals(0.2f, screen.engine.getChorus(), 1e-6);
        assertEquals(0.7f, screen.engine.getDelay(), 1e-6);
        bars.get(3).setProgress(0);
        App.touch(screen.piano, ACTION_DOWN, c4);
        // With the fourth slider at 0, a held C4 gives a peak of 0 across five chunks.
        assertEquals(0, AudioOut.peakOfNext(5));
    }

    /**
     * Under Robolectric the metronome's sleeps only move the clock on, so it races; its beats are
     * taken one at a time while it runs, and the looper left alone until it stops.
     */
    @Test public void theMetronomeShowsItsBeatKeepsItsTempoRangeAndStopsOnPause() throws Exception {
        App.find(root, "Metronome").performClick();
        assertTrue(screen.metronome.isRunning());
        Thread.sleep(50);
        // Runs main-thread tasks one at a time, at most 100, until the first beat text appears.
        for (int i = 0; i < 100 && screen.beatText.length() == 0; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        String beat = screen.beatText.getText().toString();
        assertTrue(beat.matches("[1-4]"));
        // Beat 1 shows one colour and beats 2 to 4 another, compared as exact ARGB values.
        assertEquals(beat.equals("1") ? 0xFFD4AF37 : 0xFFF7EFDD, screen.beatText.getCurrentTextColor());
        app.pause();
        App.idle(0);
        assertFalse(screen.metronome.isRunning());
        // After a pause the metronome stops and its beat text is cleared.
        assertEquals("", screen.beatText.getText().toString());
        app.resume();

        App.click(root, "+");
        assertEquals("100 bpm", screen.bpmText.getText().toString());
        for (int i = 0; i < 30; i++) App.click(root, "+");
        // Thirty more "+" clicks stop at 208 bpm, and fifty "−" clicks stop at 40 bpm.
        assertEquals(208, screen.metronome.getBpm());
        assertEquals("208 bpm", screen.bpmText.getText().toString());
        for (int i = 0; i < 50; i++) App.click(root, "−");
        assertEquals("40 bpm", screen.bpmText.getText().toString());
    }
}
