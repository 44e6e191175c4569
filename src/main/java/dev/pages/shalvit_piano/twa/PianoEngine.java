/*
 * Generates mono 16-bit PCM on a dedicated thread from a pool of 32 reusable voices, each built
 * from six sine-table partials with a per-timbre envelope, noise, optional vibrato and an optional
 * detuned second layer. noteOn, noteOff, setSustain, releaseAll and playClick change voice and
 * click state under one shared lock from the caller's thread. renderLoop takes that lock once per
 * sample to sum the voices, then runs the mix through an optional chorus, delay and reverb chain
 * and a soft clipper, and writes 1024-sample chunks to an AudioTrack. start() must run first: it
 * settles the sample rate, allocates the effect buffers, opens the track and launches the thread.
 * stop() clears the running flag, waits for the thread and releases the track.
 */
package dev.pages.shalvit_piano.twa;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

/**
 * PianoEngine — 32-voice polyphonic synth with 8 timbres, sustain support and
 * instrument-aware pitch expression (real pianos stretch octaves; flutes get vibrato).
 */
public final class PianoEngine {

    /**
     * Timbre indices also serve as row and element indices into HARM_TABLE, INST_GAIN, INSTRUMENTS
     * and INSTRUMENT_SHORT, so their order must match those arrays.
     */
    public static final int PIANO   = 0;
    public static final int STRINGS = 1;
    public static final int PAD     = 2;
    public static final int GUITAR  = 3;
    public static final int BASS    = 4;
    public static final int FLUTE   = 5;
    public static final int SAX     = 6;
    public static final int VIOLIN  = 7;
    /**
     * setInstrument takes this array's length as the valid range, so any index outside 0..7 falls
     * back to PIANO.
     */
    public static final String[] INSTRUMENTS = {
            "Piano", "Strings", "Soft Pad", "Guitar", "Bass Guitar", "Flute", "Sax", "Violin"
    };
    public static final String[] INSTRUMENT_SHORT = {
            "Piano", "Strings", "Pad", "Guitar", "Bass", "Flute", "Sax", "Violin"
    };

    /**
     * Phases count in table entries, so a partial at f Hz advances f*TABLE/sampleRate entries per
     * sample; for example, 440 Hz at 44100 Hz steps about 81.7 entries.
     */
    private static final int TABLE = 8192;

    // harmonic amplitude profiles (warm, soft — never harsh) per timbre
    private static final float[][] HARM_TABLE = {
            /* Piano  */ { 1.00f, 0.55f, 0.32f, 0.18f, 0.10f, 0.05f },
            /* Strings*/ { 1.00f, 0.50f, 0.34f, 0.25f, 0.19f, 0.14f },
            /* Pad    */ { 1.00f, 0.30f, 0.13f, 0.06f, 0.03f, 0.015f },
            /* Guitar */ { 1.00f, 0.62f, 0.42f, 0.27f, 0.16f, 0.09f },
            /* Bass   */ { 1.00f, 0.38f, 0.14f, 0.05f, 0.02f, 0.00f },
            /* Flute  */ { 1.00f, 0.30f, 0.07f, 0.02f, 0.00f, 0.00f },
            /* Sax    */ { 1.00f, 0.56f, 0.44f, 0.31f, 0.21f, 0.13f },
            /* Violin */ { 1.00f, 0.52f, 0.36f, 0.26f, 0.19f, 0.14f }
    };
    // mild per-timbre loudness balancing so they feel equally loud
    private static final float[] INST_GAIN =
            { 0.20f, 0.15f, 0.15f, 0.20f, 0.27f, 0.24f, 0.17f, 0.16f };
    private static final float[] HARM_AMP = HARM_TABLE[PIANO];
    private static final float[] SINE = new float[TABLE];
    static {
        // One full sine period is spread over TABLE entries. renderLoop truncates its double phase
        // to an index, so no interpolation happens between neighbouring entries.
        for (int i = 0; i < TABLE; i++) {
            SINE[i] = (float) Math.sin(2.0 * Math.PI * i / TABLE);
        }
    }

    // piano stretch-tuning: partial n shifts by sqrt(1+B·(n²-1))
    private static final double INHARM = 0.00025;

    /**
     * The pool size is fixed. When every voice is active, noteOn steals the quietest one instead
     * of allocating a new one.
     */
    private static final int MAX_VOICES = 32;

    // transposition: engine note = played note + transpose
    private volatile int transpose = 0;
    /**
     * Clamps to ±11 semitones, so 14 becomes 11, and an unchanged value returns early so that
     * sounding notes are not cut. Releasing everything on a change matters because noteOff adds
     * the current transpose to find its voice; a key pressed before the change would otherwise
     * never match on release.
     */
    public void setTranspose(int semis) {
        int v = Math.max(-11, Math.min(11, semis));
        if (v == transpose) return;
        transpose = v;
        releaseAll(); // quality-of-life: clear pitch-shifted hangovers instantly
    }
    public int getTranspose() { return transpose; }

    // ── FX devices: wet amounts 0..1, zero-cost when off ─────────────────────
    private volatile float fxReverb = 0f, fxChorus = 0f, fxDelay = 0f;
    /**
     * Amounts are clamped to 0..1. The render thread skips fxProcess entirely while all three are
     * at or below 0.001.
     */
    public void setReverb(float v) { fxReverb = clamp01(v); }
    public void setChorus(float v) { fxChorus = clamp01(v); }
    public void setDelay(float v)  { fxDelay  = clamp01(v); }
    public float getReverb() { return fxReverb; }
    public float getChorus() { return fxChorus; }
    public float getDelay()  { return fxDelay; }
    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    // reverb (4 damped combs → 2 allpass) / chorus / delay: buffers allocated at
    // start(), mutated ONLY on the render thread → lock-free. Mod buffer holds chorus.
    private float[] modBuf, dlyBuf;
    private int modPos, dlyPos;
    /**
     * Four comb delay lines sized by allocFx; fxProcess treats a null combBuf[0] as unallocated
     * reverb. combLp holds each comb's one-pole low-pass state.
     */
    private final float[][] combBuf = new float[4][];
    private final int[] combPos = new int[4];
    private final float[] combLp = new float[4];
    private float[] ap1Buf, ap2Buf;
    private int ap1Pos, ap2Pos;
    private double chorusPhase;

    /**
     * Each enabled effect reads and writes its own ring buffer once per call and adds its wet
     * signal to the dry sample. It must therefore be called exactly once per output sample,
     * because every position counter advances by one per call. The chorus delay swings around 17
     * ms by ±5 ms at 0.7 Hz, which at 44100 Hz is between 529 and 970 samples back.
     */
    private float fxProcess(float s) {
        // every device is fed the dry input; only the output accumulates
        float out = s;
        if (modBuf != null && fxChorus > 0.001f) { // single slow LFO
            modBuf[modPos] = s;
            chorusPhase += 2.0 * Math.PI * 0.7 / sampleRate;
            if (chorusPhase > Math.PI * 2.0) chorusPhase -= Math.PI * 2.0;
            int d = (int) (sampleRate * 0.017 + sampleRate * 0.005 * Math.sin(chorusPhase));
            // Adding twice the buffer length keeps the index non-negative, because Java's % keeps
            // the sign of a negative left operand; d stays far below the half-second buffer
            // length.
            float a = modBuf[(modPos - d + modBuf.length * 2) % modBuf.length];
            out += a * fxChorus * 0.55f;
            modPos = (modPos + 1) % modBuf.length;
        }
        if (dlyBuf != null && fxDelay > 0.001f) { // echo with feedback
            // The echo tap sits 0.30 s back in a 1 s buffer. The stored value is the input plus
            // 0.36 of the echo, so each repeat is 0.36 of the previous one: the third echo is
            // about 0.13 of the first.
            int d = (int) (sampleRate * 0.30);
            float r = dlyBuf[(dlyPos - d + dlyBuf.length * 2) % dlyBuf.length];
            dlyBuf[dlyPos] = 0.36f * r + s;
            out += r * fxDelay * 0.6f;
            dlyPos = (dlyPos + 1) % dlyBuf.length;
        }
        // Four parallel combs feed back 0.76 of their low-passed output. Their sum is averaged
        // (×0.25) and passed through two allpass stages in series, which spread the echoes into a
        // denser tail.
        if (combBuf[0] != null && fxReverb > 0.001f) {
            float comb = 0f;
            for (int k = 0; k < 4; k++) {
                float[] b = combBuf[k];
                int p = combPos[k];
                float v = b[p];
                combLp[k] += (v - combLp[k]) * 0.28f; // damping HF in feedback
                b[p] = 0.22f * s + combLp[k] * 0.76f;
                combPos[k] = (p + 1) % b.length;
                comb += v;
            }
            float e = allpass(ap1Buf, ap1Pos, comb * 0.25f);
            ap1Pos = (ap1Pos + 1) % ap1Buf.length;
            e = allpass(ap2Buf, ap2Pos, e);
            ap2Pos = (ap2Pos + 1) % ap2Buf.length;
            out += e * fxReverb * 0.9f;
        }
        return out;
    }
    /**
     * An allpass step with gain 0.5 at slot p; the caller advances the position because this
     * method cannot. The delay equals the buffer length, since the slot read is the one written a
     * full lap earlier.
     */
    private static float allpass(float[] b, int p, float x) {
        float bv = b[p];
        float y = -0.5f * x + bv;
        b[p] = x + 0.5f * y;
        return y;
    }

    /**
     * The Voice objects are created once in the constructor and reused for every note, so noteOn
     * must reset each field a previous note may have changed.
     */
    private final Voice[] voices = new Voice[MAX_VOICES];

    /**
     * start() writes this before launching the render thread, and Thread.start makes the value
     * visible to that thread.
     */
    private int sampleRate = 44100;
    private volatile int instrument = PIANO;
    private volatile float masterVolume = 0.85f;
    private volatile boolean running;
    private volatile boolean sustain;

    private AudioTrack track;
    private Thread thread;

    /**
     * Guards the voice pool and the click fields. The note and click methods take it on the
     * caller's thread, and renderLoop takes it once per sample.
     */
    private final Object lock = new Object();

    // metronome click — sine tone with exponential decay
    private double clickPhase, clickInc;
    /**
     * clickEnv is the current click amplitude and clickMul its per-sample decay factor.
     */
    private float clickEnv, clickMul;

    public PianoEngine() {
        for (int i = 0; i < MAX_VOICES; i++) voices[i] = new Voice();
    }

    // ── Public API ────────────────────────────────────────────────────────────

    public void setInstrument(int inst) {
        // Only notes started afterwards are affected, because noteOn copies the instrument into
        // each voice.
        instrument = (inst < 0 || inst >= INSTRUMENTS.length) ? PIANO : inst;
    }

    public int getInstrument() { return instrument; }

    /**
     * Returns true at once while already running. The output sample rate comes from the platform
     * property, and a missing, unparsable or out-of-range value leaves 44100.
     */
    public boolean start(AudioManager am) {
        if (running) return true;
        String sr = null;
        try {
            if (am != null) sr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        } catch (Throwable ignored) { /* property unavailable → default below */ }
        try {
            if (sr != null) sampleRate = Integer.parseInt(sr);
        } catch (Throwable ignored) {
        }
        if (sampleRate < 8000 || sampleRate > 192000) sampleRate = 44100;

        // FX buffers first so the render thread can never see them half-built
        try { allocFx(); } catch (Throwable t) { /* fx simply stays off */ }

        // The buffer is twice the platform minimum but never under 8192 bytes; a minimum of 3840
        // gives 8192, and a minimum of 7680 gives 15360.
        int bufBytes = 8192;
        try {
            int minBuf = AudioTrack.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minBuf > 0) bufBytes = Math.max(minBuf * 2, 8192);
        } catch (Throwable t) {
            // keep safe default
        }

        // tiered fallback — NO stage can throw out
        for (int stage = 1; stage <= 3; stage++) {
            // Stage 1 builds the track with low-latency mode where supported, stage 2 builds the
            // same track without it, and stage 3 uses the legacy stream-type constructor. The
            // first track that reports STATE_INITIALIZED is kept.
            AudioTrack t = null;
            try {
                if (stage < 3) {
                    AudioTrack.Builder b = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(sampleRate)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                    .build())
                            .setBufferSizeInBytes(bufBytes)
                            .setTransferMode(AudioTrack.MODE_STREAM);
                    // The performance-mode setter exists only from API 26, hence the version
                    // check.
                    if (stage == 1 && Build.VERSION.SDK_INT >= 26) {
                        b.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
                    }
                    t = b.build();
                } else {
                    t = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            bufBytes, AudioTrack.MODE_STREAM);
                }
                if (t != null && t.getState() == AudioTrack.STATE_INITIALIZED) {
                    track = t;
                    track.play();
                    // running must be true before thread.start(), or renderLoop's while condition
                    // would fail at once and the thread would exit.
                    running = true;
                    thread = new Thread(new Runnable() {
                        @Override public void run() { renderLoop(); }
                    }, "piano-audio");
                    thread.setPriority(Thread.MAX_PRIORITY);
                    thread.start();
                    return true;
                }
            } catch (Throwable ignored) {
                // try next stage
            }
            // A failed stage releases its track and resets the fields, so the next stage starts
            // clean; after three failures start returns false.
            if (t != null) {
                try { t.release(); } catch (Throwable ignored) {}
            }
            track = null;
            running = false;
        }
        return false;
    }

    /**
     * Clearing running lets renderLoop leave after its current chunk or write loop. The join waits
     * at most 400 ms before the track is stopped and released.
     */
    public void stop() {
        running = false;
        if (thread != null) {
            try {
                thread.join(400);
            } catch (InterruptedException ignored) {
            }
            thread = null;
        }
        if (track != null) {
            try { track.stop(); } catch (Throwable ignored) {}
            try { track.release(); } catch (Throwable ignored) {}
            track = null;
        }
    }

    public void setVolume(float v) {
        masterVolume = Math.max(0f, Math.min(1f, v));
    }
    public float getVolume() { return masterVolume; }

    /**
     * Turning the pedal on only sets the flag, so noteOff marks voices heldOff instead of
     * releasing them. Turning it off moves every heldOff voice into release under the lock.
     */
    public void setSustain(boolean on) {
        sustain = on;
        if (!on) {
            synchronized (lock) {
                for (Voice v : voices) {
                    if (v.active && v.heldOff) {
                        v.heldOff = false;
                        v.releasing = true;
                    }
                }
            }
        }
    }

    public boolean isSustain() { return sustain; }

    /**
     * Equal temperament with MIDI 69 at 440 Hz; for example, 60 gives about 261.63 Hz and 81 gives
     * 880 Hz.
     */
    public static double freqOf(int midi) {
        return 440.0 * Math.pow(2.0, (midi - 69) / 12.0);
    }

    /** noteOn with velocity 0..1. Same note retriggers its voice (no stacking). */
    public void noteOn(int midi, float velocity) {
        // Velocity is clamped to 0.15..1, so even a feather-light touch is audible. The voice
        // stores the transposed note number, which noteOff relies on.
        float vel = Math.max(0.15f, Math.min(1f, velocity));
        // engine note = played note shifted by player transposition
        midi = midi + transpose;
        // A voice is chosen in this order: one already playing this note (retrigger, no stacking),
        // then the first inactive voice, then the voice with the lowest envelope.
        synchronized (lock) {
            Voice free = null;
            // retrigger the same note if already sounding
            for (Voice v : voices) {
                if (v.active && v.midi == midi) { free = v; break; }
            }
            if (free == null) {
                for (Voice v : voices) {
                    if (!v.active) { free = v; break; }
                }
            }
            if (free == null) {
                // steal the quietest voice
                float min = Float.MAX_VALUE;
                for (Voice v : voices) {
                    // Envelopes never exceed 1, so the first voice always beats Float.MAX_VALUE
                    // and free cannot stay null; strict < picks the earliest among equally quiet
                    // voices.
                    if (v.env < min) { min = v.env; free = v; }
                }
            }
            double f = freqOf(midi);
            int inst = instrument;
            free.midi = midi;
            free.inst = inst;
            free.vel = vel;

            // piano stretch-tuning + strings beating/chorus
            double B = (inst == PIANO) ? INHARM : (inst == GUITAR ? INHARM * 0.5 : 0.0);
            // The second layer's increments are scaled by this ratio. Strings at 440 Hz get a
            // second fundamental at 441.32 Hz, so it beats at about 1.3 Hz, and higher partials
            // beat faster.
            double det = (inst == STRINGS) ? 1.003
                    : (inst == PAD) ? 1.0016
                    : (inst == VIOLIN) ? 1.0018 : 1.0;

            // These are cleared because voices are reused; only the flute, sax and violin cases
            // set them again below.
            free.vibPhase = 0.0;
            free.vibDepth = 0f;
            free.vibWait = 0;
            free.breath = 0f;
            for (int k = 0; k < 6; k++) {
                int n = k + 1;
                double partial = n * f * Math.sqrt((n * n - 1) * B + 1.0);
                // Above half the sample rate an increment can exceed TABLE, which is why
                // renderLoop wraps phases with a loop instead of a single subtraction.
                free.inc[k] = partial * TABLE / sampleRate;
                free.phase[k] = 0.0;
                free.inc2[k] = free.inc[k] * det;
                free.phase2[k] = 0.0;
            }

            // envelope + extras tuned per timbre
            switch (inst) {
                // atkRate is the fraction of the remaining gap to 1 that env covers per sample, so
                // 0.045 passes 0.985 after about 92 samples. decMul of 1 holds the level until
                // release, and relMul gives a 0.28 s release time constant.
                case STRINGS: // bowed: slow swell, sustained, gentle release
                    free.atkRate = 0.045f;
                    free.decMul = 1f; // bowing sustains
                    free.relMul = (float) Math.exp(-1.0 / (sampleRate * 0.28));
                    free.noiseEnv = 0f;
                    break;
                case PAD: // slow glassy swell, long ghostly tail
                    free.atkRate = 0.010f;
                    free.decMul = 1f;
                    free.relMul = (float) Math.exp(-1.0 / (sampleRate * 0.70));
                    free.noiseEnv = 0f;
                    break;
                // The braces scope this case's dec. BASS declares its own dec at switch level, so
                // removing them would make the two declarations collide. The decay time is
                // 1.5·(110/f)^0.35 clamped to 0.5..2.2 s, so 880 Hz decays with about 0.72 s.
                case GUITAR: { // plucked strum thud + long bright damped ring
                    free.atkRate = 0.45f;
                    double dec = 1.5 * Math.pow(110.0 / f, 0.35);
                    if (dec > 2.2) dec = 2.2;
                    if (dec < 0.5) dec = 0.5;
                    free.decMul = (float) Math.exp(-1.0 / (dec * sampleRate));
                    free.relMul = (float) Math.exp(-1.0 / (sampleRate * 0.10));
                    free.noiseEnv = vel * 0.16f;
                    break;
                }
                // The decay time is 1.15·(110/f)^0.30 clamped to 0.5..1.8 s; a 41.2 Hz low E gets
                // about 1.54 s.
                case BASS: // big plucked low thud, quick decay + fret buzz
                    free.atkRate = 0.35f;
                    double dec = 1.15 * Math.pow(110.0 / f, 0.30);
                    if (dec > 1.8) dec = 1.8;
                    if (dec < 0.5) dec = 0.5;
                    free.decMul = (float) Math.exp(-1.0 / (dec * sampleRate));
                    free.relMul = (float) Math.exp(-1.0 / (sampleRate * 0.18));
                    free.noiseEnv = vel * 0.08f;
                    break;
                case FLUTE: // breathy onset, sustained, light breath noise + soft vibrato
                    free.atkRate = 0.16f;
                    free.decMul = 1f;
                    free.relMul = (float) Math.exp(-1.0 / (sampleRate * 0.14));
                    free.noiseEnv = vel * 0.10f;
                    free.breath = 0.045f;
                    free.vibDepth = 0.006f;            // ~±0.6% pitch
                    free.vibInc = 2.0 * Math.PI * 5.2 / sampleRate;
                    free.vibWait = (int) (sampleRate * 0.25); // vibrato fades in
                    break;
                case SAX: // reedy swell, sustained, gentle wobble + warm vibrato
                    free.atkRate = 0.24f;
                    free.decMul = 1f;
                    free.relMul = (float) Math.exp(-1.0 / (sampleRate * 0.16));
                    free.noiseEnv = vel * 0.05f;
                    free.vibDepth = 0.005f;
                    free.vibInc = 2.0 * Math.PI * 5.0 / sampleRate;
                    free.vibWait = (int) (sampleRate * 0.3);
                    break;
                case VIOLIN: // bowed, slightly faster vibrato than flute
                    free.atkRate = 0.085f;
                    free.decMul = 1f;
                    free.relMul = (float) Math.exp(-1.0 / (sampleRate * 0.26));
                    free.noiseEnv = vel * 0.02f;
                    free.vibDepth = 0.007f;
                    free.vibInc = 2.0 * Math.PI * 5.6 / sampleRate;
                    free.vibWait = (int) (sampleRate * 0.2);
                    break;
                // The decay time is 3.2·(110/f)^0.6 clamped to 0.5..4 s: 3.2 s at 110 Hz, about
                // 1.39 s at 440 Hz, and the 4 s cap below roughly 76 Hz. With atkRate 0.30 the
                // attack completes in 12 samples.
                case PIANO:
                default: // piano / pluck: fast attack, frequency-dependent decay
                    free.atkRate = 0.30f;
                    double d = 3.2 * Math.pow(110.0 / f, 0.6);
                    if (d > 4.0) d = 4.0;
                    if (d < 0.5) d = 0.5;
                    free.decMul = (float) Math.exp(-1.0 / (d * sampleRate));
                    free.relMul = (float) Math.exp(-1.0 / (sampleRate * 0.07));
                    free.noiseEnv = vel * 0.30f;
                    break;
            }

            // pick brightness decays only on guitar
            free.brightEnv = 1f;
            // Guitar's upper partials fade with a 0.30 s time constant; every other timbre keeps
            // brightEnv at 1.
            free.brightMul = inst == GUITAR ? (float) Math.exp(-1.0 / (sampleRate * 0.30)) : 1f;
            // Every note restarts from silence in the attack phase, even on a retrigger, and is
            // marked active only once all of its fields are set.
            free.env = 0f;
            free.attacking = true;
            free.releasing = false;
            free.heldOff = false;
            free.active = true;
        }
    }

    /**
     * The current transpose is added exactly as in noteOn, so the stored shifted note matches. The
     * voice stays active until renderLoop drops it below the level threshold. A voice still
     * attacking climbs to full level before relMul applies, because renderLoop checks attacking
     * first.
     */
    public void noteOff(int midi) {
        midi = midi + transpose; // same shift as noteOn; held keys hold their shifted voice
        synchronized (lock) {
            for (Voice v : voices) {
                if (v.active && v.midi == midi) {
                    if (sustain) {
                        v.heldOff = true;        // keep ringing until pedal up
                    } else {
                        v.releasing = true;
                    }
                    // stay active until env falls below threshold
                }
            }
        }
    }

    /** Release every voice immediately (panic). */
    public void releaseAll() {
        // Clearing heldOff as well means the sustain flag cannot keep these voices ringing.
        synchronized (lock) {
            for (Voice v : voices) {
                if (v.active) {
                    v.heldOff = false;
                    v.releasing = true;
                }
            }
        }
    }

    /**
     * Metronome tick — a short exponentially decaying sine; the downbeat is
     * higher and louder than the rest.
     */
    public void playClick(boolean strong) {
        // Restarts the click even if one is still sounding. Strong clicks are 1900 Hz at 0.55 and
        // weak ones 1350 Hz at 0.38, both with a 28 ms time constant; a strong click falls below
        // the 0.003 cutoff after about 0.146 s.
        synchronized (lock) {
            clickInc = (strong ? 1900.0 : 1350.0) * TABLE / sampleRate;
            clickPhase = 0.0;
            clickEnv = strong ? 0.55f : 0.38f;
            clickMul = (float) Math.exp(-1.0 / (sampleRate * 0.028));
        }
    }

    // ── Synthesis ─────────────────────────────────────────────────────────────

    private void renderLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        final int CHUNK = 1024; // ~23 ms @ 44.1kHz
        short[] pcm = new short[CHUNK];

        try {
        while (running) {
            // The lock is taken and released for each sample, so note events from other threads
            // can slip in between samples.
            for (int s = 0; s < CHUNK; s++) {
                float mix = 0f;
                synchronized (lock) {
                    for (Voice v : voices) {
                        if (!v.active) continue;

                        // envelope
                        if (v.attacking) {
                            // The attack approaches 1 exponentially and snaps to exactly 1 once
                            // past 0.985.
                            v.env += (1f - v.env) * v.atkRate;
                            if (v.env > 0.985f) { v.env = 1f; v.attacking = false; }
                        } else {
                            // After the attack, the voice multiplies by relMul while releasing and
                            // by decMul otherwise. Dropping below 0.0004 frees the voice for reuse
                            // without adding it to the mix.
                            v.env *= v.releasing ? v.relMul : v.decMul;
                            if (v.env < 0.0004f) { v.active = false; continue; }
                        }

                        float[] h = HARM_TABLE[v.inst];
                        // velocity brightens upper harmonics (piano only)
                        float velBright = 0.65f + 0.55f * v.vel;

                        // vibrato (flute / sax / violin)
                        double vibMul = 1.0;
                        // vibWait counts samples down before the vibrato begins. vibMul scales
                        // every partial's increment, so the pitch swings by ±vibDepth; for the
                        // violin that is ±0.7%.
                        if (v.vibDepth > 0f) {
                            if (v.vibWait > 0) {
                                v.vibWait--;
                            } else {
                                v.vibPhase += v.vibInc;
                                if (v.vibPhase > 2.0 * Math.PI) v.vibPhase -= 2.0 * Math.PI;
                                vibMul = 1.0 + v.vibDepth * Math.sin(v.vibPhase);
                            }
                        }

                        float osc = 0f;
                        for (int k = 0; k < 6; k++) {
                            v.phase[k] += v.inc[k] * vibMul;
                            // A partial above the sample rate steps more than a whole table, so
                            // the phase is wrapped until it lies inside the table again.
                            while (v.phase[k] >= TABLE) v.phase[k] -= TABLE;
                            float amp = h[k];
                            // Piano partials 2 to 6 scale with 0.65+0.55·vel, which gives 1.2 at
                            // full velocity and about 0.73 at the 0.15 floor.
                            if (v.inst == PIANO) amp *= (k == 0 ? 1f : velBright);
                            else if (v.inst == GUITAR && k > 0) amp *= v.brightEnv; // pick brightness decays
                            osc += SINE[(int) v.phase[k]] * amp;
                        }
                        // strings, pad & violin: second slightly detuned layer for bowed/airy beating
                        if (v.inst == STRINGS || v.inst == PAD || v.inst == VIOLIN) {
                            float osc2 = 0f;
                            for (int k = 0; k < 6; k++) {
                                v.phase2[k] += v.inc2[k] * vibMul;
                                while (v.phase2[k] >= TABLE) v.phase2[k] -= TABLE;
                                osc2 += SINE[(int) v.phase2[k]] * h[k];
                            }
                            // The layer weights add up to 1.27, so layered timbres rely on their
                            // lower INST_GAIN to stay balanced.
                            osc = osc * 0.72f + osc2 * 0.55f;
                        }
                        // This runs for every voice, but only guitar has a factor below 1.
                        v.brightEnv *= v.brightMul;

                        // breath / fret-buzz / strum-thud noise (shared decay)
                        if (v.noiseEnv > 0.004f) {
                            // A linear congruential step that wraps on int overflow; 16 bits of
                            // the state map to about −1..1. Each voice's seed carries over between
                            // notes. Onset noise decays by 0.86 per sample, so full-velocity piano
                            // noise drops below 0.004 after about 29 samples.
                            v.rng = v.rng * 1103515245 + 12345;
                            float n = ((v.rng >>> 9) & 0xFFFF) / 32768f - 1f;
                            osc += n * v.noiseEnv;
                            v.noiseEnv *= 0.86f;
                        }
                        // continuous breathiness for flute
                        if (v.breath > 0f) {
                            v.rng = v.rng * 1103515245 + 12345;
                            float n = ((v.rng >>> 9) & 0xFFFF) / 32768f - 1f;
                            osc += n * v.breath;
                        }

                        // Each voice contributes its oscillator sum scaled by envelope, velocity
                        // and the timbre's gain.
                        mix += (osc * v.env * v.vel) * INST_GAIN[v.inst];
                    }

                    // metronome click (drawn even when no notes sound)
                    if (clickEnv > 0.003f) {
                        // The click shares the sine table and advances independently of any voice.
                        clickPhase += clickInc;
                        if (clickPhase >= TABLE) clickPhase -= TABLE;
                        mix += SINE[(int) clickPhase] * clickEnv * 0.5f;
                        clickEnv *= clickMul;
                    }
                }
                // FX chain + soft saturation — fx read lock-free after dropping lock
                if (fxReverb > 0.001f || fxChorus > 0.001f || fxDelay > 0.001f) {
                    // fxProcess runs after the lock is released; its buffers are touched only by
                    // this thread.
                    mix = fxProcess(mix);
                }
                // v/(1+|v|) keeps the magnitude below 1, so 1.0 becomes 0.5 and 3.0 becomes 0.75;
                // it is then scaled to 90% of full 16-bit range.
                float v = mix * masterVolume;
                // soft clip keeps polyphony loud but never harsh
                v = v / (1f + Math.abs(v));
                int sample = (int) (v * 32767f * 0.9f);
                if (sample > 32767) sample = 32767;
                if (sample < -32768) sample = -32768;
                pcm[s] = (short) sample;
            }

            // The track is read once per chunk, and a null track ends the thread.
            AudioTrack localTrack = track;
            if (localTrack == null) return;
            int written = 0;
            // A streaming write may accept fewer samples than offered, so the loop continues from
            // the offset. A negative result is an error code and stops the engine, and clearing
            // running drops the rest of the chunk.
            while (written < CHUNK && running) {
                int w = localTrack.write(pcm, written, CHUNK - written);
                if (w < 0) { running = false; break; }
                written += w;
            }
        }
        } catch (Throwable t) {
            running = false; // never let the audio thread crash the process
        }
    }

    /**
     * Lengths scale from their 44.1 kHz values with a floor of 16; at 48000 Hz the first comb
     * becomes 1694 and the allpasses 244 and 605. The delay's 0.30·sr tap fits the 1 s buffer, and
     * the chorus's largest tap fits the half-second one.
     */
    private void allocFx() {
        int sr = sampleRate;
        modBuf = new float[sr / 2];   // ~0.5 s chorus buffer
        dlyBuf = new float[sr];       // 1 s delay buffer
        int[] cd = {1557, 1617, 1491, 1422}; // comb lengths @44.1k
        for (int i = 0; i < 4; i++) combBuf[i] = new float[Math.max(16, cd[i] * sr / 44100)];
        ap1Buf = new float[Math.max(16, sr * 225 / 44100)];
        ap2Buf = new float[Math.max(16, sr * 556 / 44100)];
    }

    // ── Voice ─────────────────────────────────────────────────────────────────

    private static final class Voice {
        // 6 partials per layer
        final double[] phase = new double[6];
        /**
         * Increments are in table entries per sample. Double phases let fractional steps
         * accumulate without pitch drift.
         */
        final double[] inc = new double[6];
        // second (detuned) layer for strings / pad / violin
        final double[] phase2 = new double[6];
        final double[] inc2 = new double[6];
        /**
         * Level from 0 to 1: it rises during the attack and is multiplied down by decMul or relMul
         * afterwards.
         */
        float env;
        float atkRate;
        float decMul;
        float relMul;
        float noiseEnv;
        float brightEnv;
        float brightMul;
        float vel;
        float breath;        // continuous breath-noise level (flute)
        double vibPhase;     // vibrato phase (flute / sax / violin)
        double vibInc;
        float vibDepth;
        /**
         * Samples left before vibrato starts; it counts down only while vibDepth is above 0.
         */
        int vibWait;
        int inst;
        int midi;
        /**
         * A voice is active while it sounds. attacking holds until env reaches 0.985, releasing
         * selects relMul, and heldOff marks a key released while sustain is on.
         */
        boolean active;
        boolean attacking;
        boolean releasing;
        boolean heldOff;
        /**
         * Per-voice noise state; noteOn never reseeds it.
         */
        int rng = 22222;
    }
}
