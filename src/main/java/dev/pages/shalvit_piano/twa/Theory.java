/*
 * Static tables and helpers that turn pitch-class indices 0–11 and MIDI numbers into note names,
 * chord voicings, scale sets and the chords of a key. Chord and scale builders add a type's
 * semitone offsets to a root, while identify works in reverse: it reduces pressed MIDI numbers to
 * pitch classes, builds a sorted interval key for each candidate root and looks it up in a
 * separate string table. diatonic picks its chord types out of CHORD_TYPES by label. Roots index
 * NAMES directly in chordName and KeyChord.name, so values outside 0–11 throw there.
 */
package dev.pages.shalvit_piano.twa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Music theory helpers: note names, chord types and recognition, scales,
 * the circle of fifths and the diatonic chords of a key.
 */
public final class Theory {

    /**
     * Sharp spellings indexed by pitch class; every name produced below comes from this array.
     */
    public static final String[] NAMES = {"C","C#","D","D#","E","F","F#","G","G#","A","A#","B"};

    /** Flat spellings for the 12 pitch classes. */
    public static final String[] FLAT_NAMES =
            {"C","D♭","D","E♭","E","F","G♭","G","A♭","A","B♭","B"};

    // ── Chords ────────────────────────────────────────────────────────────
    public static final class ChordType {
        public final String label;     // "Major"
        public final String suffix;    // "", "m", ...
        /**
         * Offsets can exceed 11 (14 for the ninth), so code that names notes folds them with % 12.
         */
        public final int[] intervals;  // semitone offsets from the root
        ChordType(String label, String suffix, int[] intervals) {
            this.label = label; this.suffix = suffix; this.intervals = intervals;
        }
    }

    /**
     * Order matters: byLabel returns the first matching label and falls back to index 0, Major.
     */
    public static final ChordType[] CHORD_TYPES = {
            new ChordType("Major", "", new int[]{0,4,7}),
            new ChordType("Minor", "m", new int[]{0,3,7}),
            new ChordType("7", "7", new int[]{0,4,7,10}),
            new ChordType("Maj7", "maj7", new int[]{0,4,7,11}),
            new ChordType("Min7", "m7", new int[]{0,3,7,10}),
            new ChordType("6", "6", new int[]{0,4,7,9}),
            new ChordType("Min6", "m6", new int[]{0,3,7,9}),
            new ChordType("9", "9", new int[]{0,4,7,10,14}),
            new ChordType("Add9", "add9", new int[]{0,4,7,14}),
            new ChordType("Sus2", "sus2", new int[]{0,2,7}),
            new ChordType("Sus4", "sus4", new int[]{0,5,7}),
            new ChordType("7sus4", "7sus4", new int[]{0,5,7,10}),
            new ChordType("Dim", "dim", new int[]{0,3,6}),
            new ChordType("Aug", "aug", new int[]{0,4,8}),
            new ChordType("Dim7", "dim7", new int[]{0,3,6,9}),
            new ChordType("m7b5", "m7♭5", new int[]{0,3,6,10}),
    };

    /** MIDI numbers for a chord voiced at [base] + root + intervals. */
    public static List<Integer> chordMidis(int rootIndex, ChordType type, int base) {
        List<Integer> out = new ArrayList<>();
        // No octave folding here. Root 0, Major, base 60 gives 60, 64, 67, and the ninth's 14
        // lands above the octave.
        for (int iv : type.intervals) out.add(base + rootIndex + iv);
        return out;
    }
    public static String chordName(int rootIndex, ChordType type) {
        return NAMES[rootIndex] + type.suffix;
    }

    /** Space-separated names of the chord's pitch classes (in stack order). */
    public static String chordNoteNames(int rootIndex, ChordType type) {
        StringBuilder sb = new StringBuilder();
        for (int iv : type.intervals) {
            if (sb.length() > 0) sb.append(' ');
            // For a D (2) 9 chord, the ninth gives (14 + 2) % 12 = 4, which is E.
            sb.append(NAMES[(iv + rootIndex) % 12]);
        }
        return sb.toString();
    }

    /** Identity table: sorted interval set -> suffix. */
    private static final String[][] IDENT_TABLE = new String[][]{
            {"0,4,7",""},{"0,3,7","m"},{"0,4,7,10","7"},{"0,4,7,11","maj7"},{"0,3,7,10","m7"},
            {"0,3,7,11","m(maj7)"},{"0,4,7,9","6"},{"0,3,7,9","m6"},{"0,2,4,7,10","9"},
            {"0,2,3,7,10","m9"},{"0,2,4,7,11","maj9"},{"0,2,4,7","add9"},{"0,2,7","sus2"},
            {"0,5,7","sus4"},{"0,5,7,10","7sus4"},{"0,3,6","dim"},{"0,3,6,9","dim7"},
            {"0,3,6,10","m7♭5"},{"0,4,8","aug"},{"0,7","5"},
    };

    /** Recognize a set of MIDI numbers as a chord. */
    public static String identify(Set<Integer> pressed) {
        // Null or empty input yields an empty string rather than throwing.
        if (pressed == null || pressed.isEmpty()) return "";
        List<Integer> keys = new ArrayList<>(pressed);
        Collections.sort(keys);
        // A single key keeps its octave, e.g. 61 gives "C#4".
        if (keys.size() == 1) return nameOf(keys.get(0));
        TreeSet<Integer> pcs = new TreeSet<>();
        // MIDI numbers are assumed non-negative, since % 12 of a negative keeps its sign.
        for (int m : keys) pcs.add(m % 12);
        int lowest = keys.get(0) % 12;
        // One pitch class in several octaves is named without an octave.
        if (pcs.size() == 1) return NAMES[lowest];
        // Two pitch classes are listed in pitch-class order, not bass order: G3 (55) with C4 (60)
        // gives "C · G".
        if (pcs.size() == 2) {
            StringBuilder d = new StringBuilder();
            for (int pc : pcs) {
                if (d.length() > 0) d.append(" · ");
                d.append(NAMES[pc]);
            }
            return d.toString();
        }
        // Try the bass note first as root, then every other pitch class.
        List<Integer> roots = new ArrayList<>();
        // Trying the bass first means a root-position reading beats an inversion. The rest follow
        // in ascending pitch class.
        roots.add(lowest);
        for (int pc : pcs) if (pc != lowest) roots.add(pc);
        for (int root : roots) {
            TreeSet<Integer> iv = new TreeSet<>();
            // Adding 12 before the second % keeps the result in 0–11 when pc < root. For root 7
            // and pc 0, -7 becomes 5.
            for (int pc : pcs) iv.add(((pc - root) % 12 + 12) % 12);
            StringBuilder key = new StringBuilder();
            for (int i : iv) { if (key.length() > 0) key.append(','); key.append(i); }
            for (String[] row : IDENT_TABLE) {
                if (row[0].equals(key.toString())) {
                    String name = NAMES[root] + row[1];
                    // E3, G3, C4 (52, 55, 60) give pcs {0,4,7} with bass 4. Root 4 gives "0,3,8",
                    // which has no row. Root 0 gives "0,4,7", so the result is "C/E".
                    return (lowest == root) ? name : name + "/" + NAMES[lowest];
                }
            }
        }
        // When no root matches, the notes are listed by ascending pitch class, separated by
        // spaces.
        StringBuilder cluster = new StringBuilder();
        for (int pc : pcs) { if (cluster.length() > 0) cluster.append(' '); cluster.append(NAMES[pc]); }
        return cluster.toString();
    }

    /**
     * Octave numbering puts 60 at C4 and 0 at C-1.
     */
    public static String nameOf(int midi) { return NAMES[midi % 12] + (midi / 12 - 1); }

    // ── Circle of fifths ──────────────────────────────────────────────────
    /** Pitch classes in circle-of-fifths order: C,G,D,A,E,B,F#,C#,G#,D#,A#,F. */
    public static final int[] FIFTHS = {0,7,2,9,4,11,6,1,8,3,10,5};

    // ── Scales ────────────────────────────────────────────────────────────
    public static final class ScaleType {
        public final String label;
        public final int[] steps; // semitone offsets from the root, root included

        ScaleType(String label, int[] steps) { this.label = label; this.steps = steps; }
    }

    /** The available scale types. */
    public static final ScaleType[] SCALES = {
            new ScaleType("Major", new int[]{0,2,4,5,7,9,11}),
            new ScaleType("Natural Minor", new int[]{0,2,3,5,7,8,10}),
            new ScaleType("Harmonic Minor", new int[]{0,2,3,5,7,8,11}),
            new ScaleType("Melodic Minor", new int[]{0,2,3,5,7,9,11}),
            new ScaleType("Major Pentatonic", new int[]{0,2,4,7,9}),
            new ScaleType("Minor Pentatonic", new int[]{0,3,5,7,10}),
            new ScaleType("Blues", new int[]{0,3,5,6,7,10}),
            new ScaleType("Dorian", new int[]{0,2,3,5,7,9,10}),
            new ScaleType("Mixolydian", new int[]{0,2,4,5,7,9,10}),
            new ScaleType("Chromatic", new int[]{0,1,2,3,4,5,6,7,8,9,10,11}),
    };

    /** Pitch classes (0-11) in the scale rooted at [rootIndex]. */
    public static TreeSet<Integer> scalePcs(int rootIndex, ScaleType scale) {
        TreeSet<Integer> out = new TreeSet<>();
        // The TreeSet sorts by pitch class, so the set starts from the lowest class rather than
        // the root. A major (9) gives {1,2,4,6,8,9,11}.
        for (int st : scale.steps) out.add((st + rootIndex) % 12);
        return out;
    }

    public static String scaleNoteNames(int rootIndex, ScaleType s) {
        StringBuilder sb = new StringBuilder();
        for (int st : s.steps) {
            if (sb.length() > 0) sb.append(' ');
            // Unlike scalePcs, this keeps root-first order: A major gives "A B C# D E F# G#".
            sb.append(NAMES[(st + rootIndex) % 12]);
        }
        return sb.toString();
    }

    // ── Diatonic chords ───────────────────────────────────────────────────
    public static final class KeyChord {
        public final String roman;     // "I", "ii°", …
        public final int rootPc;       // pitch class 0-11
        public final ChordType type;
        KeyChord(String roman, int rootPc, ChordType type) {
            this.roman = roman; this.rootPc = rootPc; this.type = type;
        }
        /** Conventional name, e.g. "Am", "Cmaj7" (= rootName + type.suffix). */
        public String name() { return NAMES[rootPc] + type.suffix; }
    }

    /**
     * Labels are compared exactly; an unknown label yields Major instead of null.
     */
    private static ChordType byLabel(String l) {
        for (ChordType t : CHORD_TYPES) if (t.label.equals(l)) return t;
        return CHORD_TYPES[0];
    }

    /** The 6 diatonic triads for a key. @param isMinor natural minor, else major. */
    public static List<KeyChord> diatonic(int tonicPc, boolean isMinor) {
        List<KeyChord> out = new ArrayList<>();
        int[] d;
        String[] romans;
        String[] quals;
        // Only six degrees are built, so the seventh-degree chord is never returned.
        if (!isMinor) {
            d = new int[]{0,2,4,5,7,9};
            romans = new String[]{"I","ii","iii","IV","V","vi"};
            quals = new String[]{"Major","Minor","Minor","Major","Major","Minor"};
        } else {
            d = new int[]{0,2,3,5,7,8};
            romans = new String[]{"i","ii°","III","iv","v","VI"};
            quals = new String[]{"Minor","Dim","Major","Minor","Minor","Major"};
        }
        for (int i = 0; i < 6; i++) {
            // In A minor (tonic 9), the third entry gives (9 + 3) % 12 = 0, which is C Major as
            // "III".
            out.add(new KeyChord(romans[i], (tonicPc + d[i]) % 12, byLabel(quals[i])));
        }
        return out;
    }

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private Theory() {}
}
