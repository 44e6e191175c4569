/*
 * Covers practice songs on the falling-notes lane, recording through the Record button and its
 * name dialog, and the saved-song list with its play, stop, practise and delete actions. Takes are
 * stored with Recorder.save and read back with Recorder.list, and one test restarts the activity
 * to show they persist. The last tests call FallingNotesView.load and the Songs catalogue
 * directly, with no screen. Sound and lit keys are checked with AudioOut.peakOfNext and
 * KeyboardTest's gold and onMini.
 */
package dev.pages.shalvit_piano.twa;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static dev.pages.shalvit_piano.twa.KeyboardTest.gold;
import static dev.pages.shalvit_piano.twa.KeyboardTest.onMini;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15, 16 and 17: practice songs, recording and your saved songs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SongsTest {
    private ActivityController<MainActivity> app;
    private MainActivity screen;
    private View root;

    @Before public void start() {
        app = App.start();
        screen = app.get();
        root = screen.getWindow().getDecorView();
    }

    @After public void close() { app.pause().stop().destroy(); }

    /**
     * Builds a note-on event at t milliseconds with the given velocity.
     */
    private static Recorder.Event on(long t, int midi, float vel) { return new Recorder.Event(t, midi, true, vel); }
    /**
     * Note-off events always carry a velocity of 0.
     */
    private static Recorder.Event off(long t, int midi) { return new Recorder.Event(t, midi, false, 0f); }

    /**
     * Presses and releases a key with no time passing in between.
     */
    private void strike(int midi) {
        float[] at = App.key(screen.piano, midi);
        App.touch(screen.piano, ACTION_DOWN, at);
        App.touch(screen.piano, ACTION_UP, at);
    }

    @Test public void aPracticeRunScoresNotesPlayedInTimeAndMissesTheRest() {
        App.click(root, "Songs");
        App.click(root, "Ode to Joy");
        assertTrue(screen.lane.isShown());
        // Choosing the song must bring keys 60 and 67 into view.
        assertTrue(screen.piano.isVisible(60) && screen.piano.isVisible(67));
        List<FallingNotesView.FallingNote> notes = screen.lane.notes();
        // Striking 64 at 100 ms past the first note's start is expected to score a hit on that
        // note.
        App.idle(notes.get(0).startMs + 100);
        strike(64);
        // Idle times add up. If the notes start at 250 and 750, this idles 750 + 300 - 250 - 100 =
        // 700, reaching 1050. That is 300 ms past the second note, which was never played and so
        // counts as missed.
        App.idle(notes.get(1).startMs + 300 - notes.get(0).startMs - 100);
        assertEquals(FallingNotesView.HIT, notes.get(0).state);
        assertEquals(FallingNotesView.MISSED, notes.get(1).state);
        // Twenty seconds run the song to its end. The score counts the one hit out of 30 notes,
        // and the lane is hidden again.
        App.idle(20000);
        assertEquals("Score: 1 of 30", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.lane.isShown());
    }

    @Test public void aTakeIsNamedSavedAndListedAfterARestart() throws Exception {
        App.click(root, "Record");
        strike(60);
        // The take holds on60, off60, on64, off64. The 300 ms gap puts E4's note-on, index 2, at t
        // = 300.
        App.idle(300);
        strike(64);
        App.click(root, "Record");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("Tune");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the save posts to the main thread.
        App.idle(0);

        List<Recorder.Song> songs = Recorder.list(screen);
        assertEquals(1, songs.size());
        assertEquals("Tune", songs.get(0).name);
        assertEquals(4, songs.get(0).events.size());
        assertEquals(300, songs.get(0).events.get(2).t);

        // A fresh activity can only list the take from what was stored. The row shows the name,
        // two spaces, and the length, which is 0:00 for a take under a second.
        app.pause().stop().destroy();
        app = App.start();
        App.click(app.get().getWindow().getDecorView(), "My songs");
        assertTrue(App.find(app.get().getWindow().getDecorView(), "Tune  0:00") != null);
    }

    @Test public void anEmptyTakeSaysSoAndABlankNameSavesAsSong() throws Exception {
        App.click(root, "Record");
        // Stopping a take with no notes shows a toast, opens no dialog and stores nothing.
        App.click(root, "Record");
        assertEquals("Nothing was played, so nothing was saved.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Recorder.list(screen).isEmpty());

        App.click(root, "Record");
        strike(60);
        App.click(root, "Record");
        // Confirming with the name field left untouched saves the take as "Song".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle(0);
        assertEquals("Song", Recorder.list(screen).get(0).name);
    }

    /** The last note waits for ages, so the take is still playing while it is looked at. */
    @Test public void aListedTakePlaysWithItsKeysLitStopsAndIsDeleted() throws Exception {
        Recorder.save(screen, "Take", Arrays.asList(on(0, 60, 0.9f), on(50, 64, 0.5f), off(1_000_000_000_000L, 64)));
        App.click(root, "My songs");
        App.click(root, "Play");
        // A real 100 ms sleep, longer than the 50 ms before E4's note-on, comes before E4 is
        // checked for sound and gold on both keyboards.
        Thread.sleep(100);
        float[] mini = onMini(screen.mini, 64);
        assertTrue(screen.player.isPlaying());
        assertTrue(AudioOut.peakOfNext(3) > 1000);
        assertTrue(gold(App.pixel(screen.mini, mini[0], mini[1])));
        float[] key = App.key(screen.piano, 64);
        assertTrue(gold(App.pixel(screen.piano, key[0], key[1])));
        App.click(root, "Stop");
        assertFalse(screen.player.isPlaying());
        // Stop must end playback and clear the lit key.
        assertFalse(gold(App.pixel(screen.piano, key[0], key[1])));

        App.click(root, "Practise");
        assertTrue(screen.lane.isShown());
        // Practising a saved take builds one falling note per note-on, which gives two here.
        assertEquals(2, screen.lane.notes().size());

        App.click(root, "My songs");
        App.click(root, "Delete");
        assertTrue(Recorder.list(screen).isEmpty());
        // Delete removes the stored take and its row, so no Play button is left.
        assertNull(App.find(root, "Play"));
    }

    @Test public void aTakeStoppedMidNoteLetsAHeldVoiceGo() throws Exception {
        Recorder.save(screen, "Take", Arrays.asList(on(0, 60, 0.9f), off(1_000_000_000_000L, 60)));
        // A flute voice is chosen before a note that is never released in the take.
        App.click(root, "Flute");
        App.click(root, "My songs");
        App.click(root, "Play");
        assertTrue(AudioOut.peakOfNext(10) > 1000);
        App.click(root, "Stop");
        // After Stop, 60 chunks give the release time to fade. The next three chunks must then be
        // silent, which needs Stop to let go of the held voice.
        AudioOut.peakOfNext(60);
        assertEquals(0, AudioOut.peakOfNext(3));
    }

    @Test public void pausingStopsPracticePlaybackAndRecording() throws Exception {
        Recorder.save(screen, "Take", Arrays.asList(on(0, 60, 0.9f), off(1_000_000_000_000L, 60)));
        App.click(root, "Songs");
        App.click(root, "Hot Cross Buns");
        App.click(root, "Record");
        App.click(root, "My songs");
        App.find(root, "Play").performClick();
        // One pause must end playback, the practice lane and the recording together.
        app.pause();
        assertFalse(screen.player.isPlaying());
        assertFalse(screen.lane.isShown());
        assertFalse(screen.recorder.isRecording());
        app.resume();
    }

    @Test public void savedTakesComeBackWithTheirVelocitiesNewestFirstPastCorruptFiles() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Recorder.save(ctx, "First", Arrays.asList(on(0, 60, 0.6075f), off(120, 60)));
        Thread.sleep(10); // save stamps the real clock, which App.idle does not move
        // A name with a slash and a non-ASCII letter must come back unchanged. Being saved later,
        // it is listed first.
        Recorder.save(ctx, "Second/ä", Arrays.asList(on(5, 62, 1f)));
        try (FileOutputStream junk = new FileOutputStream(new File(ctx.getFilesDir(), "recordings/junk.json"))) {
            // A truncated JSON file in the recordings folder must be skipped, leaving the two real
            // takes.
            junk.write("{\"name\":".getBytes("UTF-8"));
        }
        List<Recorder.Song> songs = Recorder.list(ctx);
        assertEquals(2, songs.size());
        assertEquals("Second/ä", songs.get(0).name);
        Recorder.Song first = songs.get(1);
        // A velocity of 0.6075 comes back as 0.608.
        assertEquals(0.608f, first.events.get(0).vel, 1e-6);
        assertTrue(first.events.get(0).on);
        assertFalse(first.events.get(1).on);
        // The take's length is the time of its last event, 120 ms.
        assertEquals(120, first.durationMs);
    }

    @Test public void theLanePairsEachKeyWithItsReleaseAndHoldsUnreleasedKeys400Ms() {
        FallingNotesView lane = new FallingNotesView(RuntimeEnvironment.getApplication());
        // Each note-on pairs with the next off of the same key: 60@0 with off@300, and 60@350 with
        // off@500. 62@100 has no off, so it is held 400 ms and ends at 100 + 400 = 500.
        lane.load(Arrays.asList(on(0, 60, 1f), on(100, 62, 1f), off(300, 60), on(350, 60, 1f), off(500, 60)));
        List<FallingNotesView.FallingNote> notes = lane.notes();
        assertEquals(3, notes.size());
        long[][] want = {{60, 0, 300}, {62, 100, 500}, {60, 350, 500}};
        for (int i = 0; i < 3; i++) {
            assertEquals(want[i][0], notes.get(i).midi);
            assertEquals(want[i][1], notes.get(i).startMs);
            assertEquals(want[i][2], notes.get(i).endMs);
        }
    }

    @Test public void catalogueNotesStartAfterABreathAndDetachBeforeTheNext() {
        // Every catalogue song starts at 250 ms. Its first note-off comes at 92% of the gap to the
        // next note-on: with that note-on at 750, held is 500 and the off is at 250 + 460 = 710.
        // The song's length is the time of its last event.
        for (Songs.PracticeSong s : Songs.all()) {
            List<Recorder.Event> e = s.events;
            assertEquals(s.title, 250, e.get(0).t);
            long held = e.get(2).t - e.get(0).t;
            assertEquals(s.title, 250 + held * 92 / 100, e.get(1).t);
            assertFalse(e.get(1).on);
            assertEquals(s.title, e.get(e.size() - 1).t, s.durationMs);
        }
    }
}
