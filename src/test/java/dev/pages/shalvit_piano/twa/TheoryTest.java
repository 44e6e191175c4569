/*
 * Tests Theory directly, with no Android. identify names a set of MIDI notes, diatonic builds a
 * minor key's chords, and chordNoteNames spells a chord from a root pitch class.
 */
package dev.pages.shalvit_piano.twa;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/** The music theory the chord name, the finders and the pads rest on. */
public class TheoryTest {
    /**
     * The notes go into a set, so their order does not matter: 67, 60 and 60, 67 name the same.
     */
    private static String named(Integer... midis) { return Theory.identify(new HashSet<>(Arrays.asList(midis))); }

    @Test public void identifyNamesRootsSlashChordsDyadsAndClusters() {
        assertEquals("C4", named(60));
        // 48 and 60 are both C, two octaves apart.
        assertEquals("C", named(48, 60));
        assertEquals("C · G", named(67, 60));
        assertEquals("Am7", named(57, 60, 64, 67));
        assertEquals("C/E", named(64, 67, 72));
        assertEquals("G7/B", named(59, 62, 65, 67));
        assertEquals("C C# D", named(60, 61, 62));
    }

    @Test public void minorKeysBuildNaturalMinorChords() {
        StringBuilder sb = new StringBuilder();
        // Pitch class 9 is A, and true picks the minor key.
        for (Theory.KeyChord kc : Theory.diatonic(9, true)) sb.append(kc.roman).append('=').append(kc.name()).append(' ');
        assertEquals("i=Am ii°=Bdim III=C iv=Dm v=Em VI=F ", sb.toString());
    }

    @Test public void chordNotesWrapPastB() {
        assertEquals("A C# E", Theory.chordNoteNames(9, Theory.CHORD_TYPES[0]));
        // Root 11 is B, so the spelling wraps past B, through D# and A, to C#.
        assertEquals("B D# F# A C#", Theory.chordNoteNames(11, Theory.CHORD_TYPES[7]));
    }
}
