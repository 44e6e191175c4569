/*
 * Builds the practice catalog by turning fixed melody tables into timed note events for the
 * player. Each table row is a MIDI note number and a length in beats. all() pairs each table with
 * a title, a hint and a beat length in milliseconds. The PracticeSong constructor passes the table
 * to toEvents, which lays the notes out back to back on one clock. The tables are static arrays
 * that the code here only reads, while every call to all() builds fresh PracticeSong objects and
 * event lists.
 */
package dev.pages.shalvit_piano.twa;

import java.util.ArrayList;
import java.util.List;

/**
 * The practice catalog: melodies bundled for the practice player, each a list of
 * {midi note, beats}. Grouped beginner → intermediate so a young player can walk up
 * the ladder, from folk songs (Hot Cross Buns, Lightly Row) to pieces like Für Elise
 * and Canon in D.
 */
public final class Songs {

    /** A catalog entry: title, grade line and the note events. */
    public static final class PracticeSong {
        public final String title;
        /** Level and a short description, e.g. "Intermediate - Beethoven's famous opening". */
        public final String hint;
        /**
         * Built once in the constructor from the note table, with two events per row in time
         * order, so its size is twice the row count. An empty table gives an empty list.
         */
        public final List<Recorder.Event> events;
        /**
         * Taken from Recorder.durationOf over the finished events, so it can only be computed
         * after events is set.
         */
        public final long durationMs;

        /**
         * msPerBeat scales every beat count in the table; for example, 240 makes a 2-beat row last
         * 480 ms. The assignments must stay in this order because durationMs reads events.
         */
        PracticeSong(String title, String hint, int[][] notes, long msPerBeat) {
            this.title = title;
            this.hint = hint;
            this.events = toEvents(notes, msPerBeat);
            this.durationMs = Recorder.durationOf(events);
        }
    }

    /**
     * Converts {midi, beats} rows into a start event and a release event per note on one running
     * clock. Each row needs at least two entries or indexing throws. Trace with msPerBeat 240: the
     * first 2-beat note starts at 250 and releases at 250 + 441 = 691, and the next note starts at
     * 730.
     */
    private static List<Recorder.Event> toEvents(int[][] notes, long msPerBeat) {
        List<Recorder.Event> out = new ArrayList<>();
        // Every song therefore begins 250 ms in rather than at zero, and all later times carry
        // this offset.
        long at = 250; // breath before the first note
        for (int[] n : notes) {
            // The int beat count is widened to long by multiplying with msPerBeat, so the product
            // is computed in long arithmetic.
            long held = n[1] * msPerBeat;
            // Start event with the true flag and a fixed 0.82f velocity for every note, so the
            // catalog carries no per-note loudness.
            out.add(new Recorder.Event(at, n[0], true, 0.82f));
            // Release at 92 percent of the note's length, with integer division truncating: a 1320
            // ms note releases 1214 ms after its start, leaving a 106 ms gap. Without the gap, a
            // repeated pitch would release and restart at the same instant.
            out.add(new Recorder.Event(at + held * 92 / 100, n[0], false, 0f)); // tiny detach
            // The clock advances by the full held length, not the shortened one, so the detach
            // never shifts later notes.
            at += held;
        }
        return out;
    }

    // ── The tunes, {midi, beats} ────────────────────────────

    private static final int[][] ODE_TO_JOY = {
            {64, 2}, {64, 2}, {65, 2}, {67, 2}, {67, 2}, {65, 2}, {64, 2}, {62, 2},
            {60, 2}, {60, 2}, {62, 2}, {64, 2}, {64, 3}, {62, 1}, {62, 4},
            {64, 2}, {64, 2}, {65, 2}, {67, 2}, {67, 2}, {65, 2}, {64, 2}, {62, 2},
            {60, 2}, {60, 2}, {62, 2}, {64, 2}, {62, 3}, {60, 1}, {60, 4},
    };

    /**
     * Six phrases of 16 beats each, 96 beats in all; at the 230 ms set in all() that is 22080 ms
     * of notes after the opening 250 ms.
     */
    private static final int[][] TWINKLE = {
            {60, 2}, {60, 2}, {67, 2}, {67, 2}, {69, 2}, {69, 2}, {67, 4},
            {65, 2}, {65, 2}, {64, 2}, {64, 2}, {62, 2}, {62, 2}, {60, 4},
            {67, 2}, {67, 2}, {65, 2}, {65, 2}, {64, 2}, {64, 2}, {62, 4},
            {67, 2}, {67, 2}, {65, 2}, {65, 2}, {64, 2}, {64, 2}, {62, 4},
            {60, 2}, {60, 2}, {67, 2}, {67, 2}, {69, 2}, {69, 2}, {67, 4},
            {65, 2}, {65, 2}, {64, 2}, {64, 2}, {62, 2}, {62, 2}, {60, 4},
    };

    private static final int[][] FRERE_JACQUES = {
            {60, 2}, {62, 2}, {64, 2}, {60, 2}, {60, 2}, {62, 2}, {64, 2}, {60, 2},
            {64, 2}, {65, 2}, {67, 4}, {64, 2}, {65, 2}, {67, 4},
            {67, 1}, {69, 1}, {67, 1}, {65, 1}, {64, 2}, {60, 2},
            {67, 1}, {69, 1}, {67, 1}, {65, 1}, {64, 2}, {60, 2},
            {60, 2}, {55, 2}, {60, 4}, {60, 2}, {55, 2}, {60, 4},
    };

    private static final int[][] MARY = {
            {64, 2}, {62, 2}, {60, 2}, {62, 2}, {64, 2}, {64, 2}, {64, 4},
            {62, 2}, {62, 2}, {62, 4}, {64, 2}, {67, 2}, {67, 4},
            {64, 2}, {62, 2}, {60, 2}, {62, 2}, {64, 2}, {64, 2}, {64, 2},
            {64, 2}, {62, 2}, {62, 2}, {64, 2}, {62, 2}, {60, 8},
    };

    /**
     * Its rows use only 60, 62 and 64 and total 32 beats. At 240 ms per beat the last note starts
     * at 250 + 28 × 240 = 6970 and releases at 7853.
     */
    private static final int[][] HOT_CROSS_BUNS = { // three notes only
            {64, 2}, {62, 2}, {60, 4}, {64, 2}, {62, 2}, {60, 4},
            {60, 1}, {60, 1}, {60, 1}, {60, 1}, {62, 1}, {62, 1}, {62, 1}, {62, 1},
            {64, 2}, {62, 2}, {60, 4},
    };

    private static final int[][] LIGHTLY_ROW = { // a rowing song
            {60, 2}, {64, 2}, {67, 2}, {67, 2}, {64, 2}, {69, 2}, {69, 2}, {67, 4},
            {65, 2}, {69, 2}, {67, 2}, {65, 2}, {64, 2}, {62, 2}, {60, 4},
            {60, 2}, {64, 2}, {67, 2}, {67, 2}, {64, 2}, {69, 2}, {69, 2}, {67, 4},
            {65, 2}, {69, 2}, {67, 2}, {65, 2}, {64, 2}, {62, 2}, {60, 4},
    };

    private static final int[][] LONDON_BRIDGE = {
            {67, 2}, {69, 1}, {67, 1}, {65, 2}, {64, 2}, {65, 2}, {67, 4},
            {62, 2}, {64, 2}, {65, 4}, {62, 2}, {64, 2}, {65, 4},
            {67, 2}, {69, 1}, {67, 1}, {65, 2}, {64, 2}, {65, 2}, {67, 4},
            {62, 2}, {67, 2}, {64, 2}, {60, 4},
    };

    /**
     * Mixes 1-, 2-, 3- and 6-beat rows. The twelve 1-beat rows in the middle are its quickest
     * notes, starting 215 ms apart at the tempo all() gives.
     */
    private static final int[][] ROW_YOUR_BOAT = {
            {60, 3}, {60, 1}, {60, 2}, {62, 1}, {64, 3}, {64, 2}, {62, 1},
            {64, 2}, {65, 1}, {67, 6},
            {72, 1}, {72, 1}, {72, 1}, {67, 1}, {67, 1}, {67, 1}, {64, 1}, {64, 1}, {64, 1}, {60, 1}, {60, 1}, {60, 1},
            {67, 2}, {65, 1}, {64, 2}, {62, 1}, {60, 6},
    };

    private static final int[][] OLD_MACDONALD = {
            {60, 2}, {60, 2}, {60, 2}, {55, 2}, {57, 2}, {57, 2}, {55, 4},
            {64, 2}, {64, 2}, {62, 2}, {62, 2}, {60, 4},
            {55, 2}, {60, 2}, {60, 2}, {60, 4}, {55, 2}, {60, 2}, {60, 2}, {60, 4},
            {60, 1}, {60, 1}, {60, 2}, {60, 1}, {60, 1}, {60, 2}, {60, 2}, {60, 2},
            {60, 2}, {55, 2}, {64, 2}, {64, 2}, {62, 2}, {62, 2}, {60, 4},
    };

    private static final int[][] YANKEE_DOODLE = {
            {60, 1}, {60, 1}, {62, 1}, {64, 1}, {60, 1}, {64, 1}, {62, 2}, {55, 2},
            {60, 1}, {60, 1}, {62, 1}, {64, 1}, {60, 2}, {59, 2}, {60, 1}, {60, 1}, {62, 1}, {64, 1}, {65, 1}, {64, 1},
            {62, 1}, {60, 1}, {59, 1}, {55, 1}, {57, 1}, {59, 1}, {60, 2}, {60, 2},
    };

    private static final int[][] HEAD_SHOULDERS = {
            {67, 2}, {64, 2}, {60, 2}, {67, 2}, {64, 2}, {60, 2},
            {67, 2}, {69, 2}, {67, 2}, {64, 2}, {62, 2}, {62, 2}, {60, 4},
    };

    private static final int[][] IF_YOURE_HAPPY = {
            {55, 1}, {60, 1}, {60, 1}, {60, 1}, {60, 1}, {62, 1}, {64, 3},
            {64, 1}, {64, 1}, {64, 1}, {64, 1}, {65, 1}, {67, 3},
            {67, 1}, {69, 1}, {69, 1}, {69, 1}, {69, 1}, {67, 1}, {65, 1}, {64, 1}, {62, 1}, {64, 1}, {62, 1}, {60, 4},
    };

    /**
     * Played at 300 ms per beat in all(), so its 3-beat rows last 900 ms and release after 828 ms.
     */
    private static final int[][] AMAZING_GRACE = { // John Newton — in three
            {55, 2}, {60, 3}, {64, 1}, {60, 3}, {64, 1}, {62, 2}, {60, 2}, {57, 2}, {55, 4},
            {55, 2}, {60, 3}, {64, 1}, {60, 3}, {64, 1}, {62, 2}, {55, 4},
            {55, 2}, {62, 3}, {64, 1}, {62, 3}, {60, 1}, {55, 2}, {57, 2}, {55, 2}, {57, 4},
            {55, 2}, {60, 3}, {64, 1}, {60, 3}, {64, 1}, {62, 2}, {60, 4},
    };

    private static final int[][] WHEN_THE_SAINTS = {
            {60, 1}, {64, 1}, {65, 1}, {67, 3}, {60, 1}, {64, 1}, {65, 1}, {67, 3},
            {60, 1}, {64, 1}, {65, 1}, {67, 2}, {64, 2}, {65, 2}, {64, 2}, {62, 2}, {60, 2},
            {64, 2}, {62, 2}, {55, 3}, {55, 1}, {64, 2}, {65, 2}, {64, 2}, {62, 2}, {60, 2}, {62, 2}, {67, 2}, {60, 4},
    };

    private static final int[][] SILENT_NIGHT = {
            {67, 3}, {69, 1}, {67, 2}, {64, 4}, {67, 3}, {69, 1}, {67, 2}, {64, 4},
            {62, 4}, {62, 2}, {71, 4}, {60, 4},
            {60, 2}, {67, 4}, {69, 4}, {69, 2}, {72, 3}, {71, 1}, {69, 2}, {67, 3}, {69, 1}, {67, 2}, {64, 4},
            {69, 4}, {69, 2}, {72, 3}, {71, 1}, {69, 2}, {67, 3}, {69, 1}, {67, 2}, {64, 4},
            {62, 4}, {62, 2}, {65, 3}, {62, 1}, {71, 2}, {60, 6},
            {64, 2}, {67, 2}, {60, 6},
    };

    private static final int[][] JINGLE_BELLS = {
            {64, 2}, {64, 2}, {64, 4}, {64, 2}, {64, 2}, {64, 4}, {64, 2}, {67, 2},
            {60, 3}, {62, 1}, {64, 6}, {65, 2}, {65, 2}, {65, 2}, {65, 1}, {65, 1}, {65, 2}, {64, 2}, {64, 2}, {64, 1}, {64, 1},
            {64, 2}, {62, 2}, {62, 2}, {64, 2}, {62, 4}, {67, 4},
    };

    private static final int[][] WE_WISH_YOU = {
            {67, 2}, {72, 2}, {72, 1}, {74, 1}, {72, 1}, {71, 1}, {69, 2}, {69, 2},
            {74, 2}, {74, 1}, {76, 1}, {74, 1}, {72, 1}, {71, 2}, {67, 2}, {67, 2},
            {76, 2}, {76, 1}, {77, 1}, {76, 1}, {74, 1}, {72, 2}, {69, 2}, {67, 2}, {67, 4},
    };

    private static final int[][] HAPPY_BIRTHDAY = {
            {67, 3}, {67, 1}, {69, 2}, {67, 2}, {72, 2}, {71, 4},
            {67, 3}, {67, 1}, {69, 2}, {67, 2}, {74, 2}, {72, 4},
            {67, 3}, {67, 1}, {67, 2}, {76, 2}, {72, 2}, {71, 2}, {69, 4},
            {65, 3}, {65, 1}, {64, 2}, {60, 2}, {62, 2}, {60, 4},
    };

    private static final int[][] BRAHMS_LULLABY = {
            {60, 1}, {60, 1}, {64, 1}, {67, 2}, {60, 1}, {60, 1}, {64, 1}, {67, 2}, {60, 1}, {64, 1}, {67, 1}, {72, 1}, {71, 1}, {69, 1}, {69, 1}, {67, 3},
            {62, 1}, {65, 1}, {71, 1}, {67, 2}, {62, 1}, {65, 1}, {71, 1}, {67, 3},
            {60, 1}, {60, 1}, {64, 1}, {67, 2}, {60, 1}, {60, 1}, {64, 1}, {67, 2}, {60, 1}, {64, 1}, {67, 1}, {72, 1}, {74, 1}, {72, 1}, {71, 1}, {69, 1}, {67, 1}, {65, 1}, {64, 1}, {62, 1}, {60, 4},
    };

    private static final int[][] AULD_LANG_SYNE = {
            {60, 2}, {65, 2}, {65, 2}, {65, 2}, {69, 2}, {67, 2}, {65, 2}, {67, 2}, {69, 2}, {65, 2}, {65, 2}, {69, 2},
            {72, 2}, {74, 4}, {74, 2}, {72, 2}, {69, 2}, {65, 2}, {67, 2}, {69, 2}, {72, 2}, {74, 2}, {76, 2}, {77, 4},
            {76, 2}, {74, 2}, {72, 2}, {69, 2}, {65, 2}, {67, 2}, {69, 2}, {74, 2}, {72, 4},
    };

    private static final int[][] FUR_ELISE = {
            {76, 1}, {75, 1}, {76, 1}, {75, 1}, {76, 1}, {71, 1}, {74, 1}, {72, 1}, {69, 2},
            {60, 1}, {64, 1}, {69, 1}, {71, 2}, {64, 1}, {68, 1}, {71, 1}, {72, 2},
            {64, 1}, {76, 1}, {75, 1}, {76, 1}, {75, 1}, {76, 1}, {71, 1}, {74, 1}, {72, 1}, {69, 2},
            {60, 1}, {64, 1}, {69, 1}, {71, 2}, {64, 1}, {72, 1}, {71, 1}, {69, 4},
    };

    /**
     * Sixteen 4-beat rows, 64 beats in all. At 330 ms per beat each note lasts 1320 ms, and the
     * final release falls at 250 + 15 × 1320 + 1214 = 21264 ms.
     */
    private static final int[][] CANON_IN_D = { // Pachelbel — the melody line
            {78, 4}, {76, 4}, {74, 4}, {73, 4}, {71, 4}, {69, 4}, {71, 4}, {73, 4},
            {74, 4}, {73, 4}, {71, 4}, {69, 4}, {67, 4}, {66, 4}, {67, 4}, {64, 4},
    };

    private static final int[][] MINUET_IN_G = { // from the Notebook for Anna Magdalena
            {74, 2}, {67, 1}, {69, 1}, {71, 1}, {72, 1}, {74, 2}, {67, 2}, {67, 2}, {76, 2}, {72, 1}, {74, 1}, {76, 1}, {77, 1}, {79, 2}, {67, 2}, {67, 2},
            {72, 2}, {74, 1}, {72, 1}, {71, 1}, {69, 1}, {71, 2}, {72, 1}, {71, 1}, {69, 1}, {67, 1}, {66, 1}, {69, 1}, {71, 3},
    };

    /**
     * Ten groups of three 1-beat rows followed by one 4-beat row, 34 beats in all. At 210 ms per
     * beat the notes span 7140 ms after the opening offset.
     */
    private static final int[][] MOONLIGHT = { // Beethoven — opening arpeggio figure
            {68, 1}, {73, 1}, {76, 1}, {68, 1}, {73, 1}, {76, 1}, {68, 1}, {73, 1}, {76, 1}, {68, 1}, {73, 1}, {76, 1},
            {68, 1}, {73, 1}, {76, 1}, {68, 1}, {73, 1}, {76, 1}, {67, 1}, {73, 1}, {76, 1}, {67, 1}, {73, 1}, {76, 1},
            {68, 1}, {73, 1}, {76, 1}, {68, 1}, {73, 1}, {76, 1}, {73, 4},
    };

    /**
     * Returns a new mutable list of 24 songs in the order they are added, grouped as the comments
     * below mark. Each call reruns toEvents for every table, so repeated calls rebuild everything
     * and return lists that share no PracticeSong objects. The last argument of each entry is the
     * beat length in milliseconds, and larger values play slower.
     */
    public static List<PracticeSong> all() {
        List<PracticeSong> songs = new ArrayList<>();
        // Beginner
        songs.add(new PracticeSong("Hot Cross Buns", "Beginner - three notes only, the gentlest first song", HOT_CROSS_BUNS, 240));
        // Its closing 8-beat row at 225 ms lasts 1800 ms, the longest single row in this song.
        songs.add(new PracticeSong("Mary Had a Little Lamb", "Beginner - three notes to start, then the lamb follows", MARY, 225));
        songs.add(new PracticeSong("Lightly Row", "Beginner - a smooth old rowing song", LIGHTLY_ROW, 230));
        songs.add(new PracticeSong("Ode to Joy", "Beginner - Beethoven's great tune, note by note", ODE_TO_JOY, 235));
        songs.add(new PracticeSong("Twinkle Twinkle Little Star", "Beginner - the first song almost every pianist learns", TWINKLE, 230));
        songs.add(new PracticeSong("Frère Jacques", "Beginner - are you sleeping? A round from France", FRERE_JACQUES, 225));
        // Children
        songs.add(new PracticeSong("London Bridge Is Falling Down", "Children - the old London singing game", LONDON_BRIDGE, 225));
        songs.add(new PracticeSong("Row, Row, Row Your Boat", "Children - gently down the stream", ROW_YOUR_BOAT, 215));
        songs.add(new PracticeSong("Old MacDonald Had a Farm", "Children - ee-i-ee-i-o", OLD_MACDONALD, 225));
        songs.add(new PracticeSong("Yankee Doodle", "Children - a marching tune with quick steps", YANKEE_DOODLE, 200));
        songs.add(new PracticeSong("Head, Shoulders, Knees and Toes", "Children - the action song", HEAD_SHOULDERS, 220));
        songs.add(new PracticeSong("If You're Happy and You Know It", "Children - clap your hands", IF_YOURE_HAPPY, 205));
        // Hymns, gospel and celebrations
        songs.add(new PracticeSong("Amazing Grace", "Hymn - John Newton's beloved hymn, in three", AMAZING_GRACE, 300));
        songs.add(new PracticeSong("When the Saints Go Marching In", "Gospel - the joyful marching song", WHEN_THE_SAINTS, 215));
        // A 290 ms beat makes its 6-beat rows last 1740 ms each.
        songs.add(new PracticeSong("Silent Night", "Hymn - the Christmas carol from Austria, 1818", SILENT_NIGHT, 290));
        songs.add(new PracticeSong("Jingle Bells", "Celebration - the sleigh-ride chorus", JINGLE_BELLS, 215));
        songs.add(new PracticeSong("We Wish You a Merry Christmas", "Celebration - the carollers' greeting", WE_WISH_YOU, 215));
        songs.add(new PracticeSong("Happy Birthday", "Celebration - the world's birthday song (public domain)", HAPPY_BIRTHDAY, 260));
        songs.add(new PracticeSong("Brahms' Lullaby", "Celebration - the gentle goodnight cradle song", BRAHMS_LULLABY, 235));
        songs.add(new PracticeSong("Auld Lang Syne", "Celebration - for auld lang syne, my dear", AULD_LANG_SYNE, 250));
        // Intermediate
        songs.add(new PracticeSong("Für Elise", "Intermediate - Beethoven's famous opening", FUR_ELISE, 195));
        // Paired with all 4-beat rows, the 330 ms beat gives the catalog's slowest steady pace,
        // one note every 1320 ms.
        songs.add(new PracticeSong("Canon in D", "Intermediate - Pachelbel's beloved melody line", CANON_IN_D, 330));
        songs.add(new PracticeSong("Minuet in G", "Intermediate - the Notebook for Anna Magdalena minuet", MINUET_IN_G, 215));
        songs.add(new PracticeSong("Moonlight Sonata", "Intermediate - Beethoven's moonlit arpeggios, opening", MOONLIGHT, 210));
        return songs;
    }
}
