package com.samsung.util;

import java.io.ByteArrayInputStream;

import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

/**
 * Stand-in for the phone maker's sound clip API, which no package registry serves: only the
 * members the game calls, written from those calls. Type 3 clips are standard MIDI files and are
 * played with javax.sound.midi. Without a sound device, play throws, as the phone's class does
 * when it cannot play.
 */
public class AudioClip {
    public static final int TYPE_MIDI = 3;

    private final Sequence sequence;
    private Sequencer sequencer;
    private Synthesizer synthesizer;

    public AudioClip(int type, byte[] data, int offset, int length) {
        if (type != TYPE_MIDI) {
            throw new IllegalArgumentException("unsupported clip type " + type);
        }
        try {
            sequence = MidiSystem.getSequence(new ByteArrayInputStream(data, offset, length));
        } catch (Exception e) {
            throw new IllegalArgumentException("not a MIDI clip: " + e);
        }
    }

    /**
     * Plays the clip and repeats it loop times more; volume runs from 0 (silent) to 5 (full).
     */
    public void play(int loop, int volume) {
        stop();
        try {
            synthesizer = MidiSystem.getSynthesizer();
            synthesizer.open();
            sequencer = MidiSystem.getSequencer(false);
            sequencer.open();
            sequencer.getTransmitter().setReceiver(synthesizer.getReceiver());
            sequencer.setSequence(sequence);
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("no sound device: " + e);
        }
        MidiChannel[] channels = synthesizer.getChannels();
        for (int i = 0; i < channels.length; i++) {
            if (channels[i] != null) {
                channels[i].controlChange(7, Math.max(0, Math.min(5, volume)) * 127 / 5);
            }
        }
        sequencer.setLoopCount(loop);
        sequencer.start();
    }

    public void stop() {
        if (sequencer != null) {
            sequencer.close();
            sequencer = null;
        }
        if (synthesizer != null) {
            synthesizer.close();
            synthesizer = null;
        }
    }
}
