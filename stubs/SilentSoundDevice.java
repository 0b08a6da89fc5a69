/*
 * Stand-in sound device (stubs/, not part of the game): a Java Sound mixer for machines with no
 * sound card. Its lines take the audio that MicroEmulator's players hand them and discard it at its
 * play rate: the SourceDataLine that the Java synthesizer (MIDI) writes to, and the Clip that the
 * WAV player opens, starts and listens to. Registered in META-INF/services beside this file.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stands in for a Java Sound mixer whose lines discard audio after sleeping through its play time;
 * unlike real lines, they send no OPEN, CLOSE or START events and keep no play position.
 */
public class SilentSoundDevice extends MixerProvider {
    private static final Mixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {MIXER.getMixerInfo()};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && !info.equals(MIXER.getMixerInfo())) {
            throw new IllegalArgumentException("no such mixer: " + info);
        }
        return MIXER;
    }

    /** What Line forces on both the mixer and its lines: no controls, listeners kept. */
    abstract static class BaseLine implements Line {
        final Vector<LineListener> listeners = new Vector<LineListener>();

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type type) {
            return false;
        }

        public Control getControl(Control.Type type) {
            throw new IllegalArgumentException("no controls: " + type);
        }

        public void addLineListener(LineListener listener) {
            listeners.add(listener);
        }

        public void removeLineListener(LineListener listener) {
            listeners.remove(listener);
        }
    }

    static class SilentMixer extends BaseLine implements Mixer {
        private final Mixer.Info info = new Mixer.Info("Silent", "stubs", "Discards audio at its play rate", "1") {
        };

        public Mixer.Info getMixerInfo() {
            return info;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {new Line.Info(SourceDataLine.class), new Line.Info(Clip.class)};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info lineInfo) {
            return isLineSupported(lineInfo) ? new Line.Info[] {lineInfo} : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info lineInfo) {
            return new Line.Info[0];
        }

        // Any request a SilentLine can serve: SourceDataLine, Clip, DataLine or Line.
        public boolean isLineSupported(Line.Info lineInfo) {
            return lineInfo.getLineClass().isAssignableFrom(SilentLine.class);
        }

        public Line getLine(Line.Info lineInfo) {
            if (!isLineSupported(lineInfo)) {
                throw new IllegalArgumentException("not supported: " + lineInfo);
            }
            return new SilentLine(lineInfo);
        }

        public int getMaxLines(Line.Info lineInfo) {
            return AudioSystem.NOT_SPECIFIED;
        }

        /**
         * Always empty here, even while lines from getLine are open, unlike a real mixer, which
         * lists the source lines currently open to it.
         */
        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("no synchronization");
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public void open() {
        }

        public void close() {
        }

        public boolean isOpen() {
            return true;
        }
    }

    /** One line serves as either kind: written to as a SourceDataLine, or loaded as a Clip. */
    static class SilentLine extends BaseLine implements SourceDataLine, Clip {
        private final Line.Info info;
        private AudioFormat format;
        private int bufferSize;
        private boolean open;
        private boolean running;
        private int frames;
        private int starts;

        SilentLine(Line.Info info) {
            this.info = info;
        }

        public Line.Info getLineInfo() {
            return info;
        }

        public synchronized void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize;
            open = true;
        }

        public void open(AudioFormat format) {
            open(format, (int) format.getFrameRate() * format.getFrameSize() / 2);
        }

        public void open() {
            throw new UnsupportedOperationException("open with a format or a stream");
        }

        public void open(AudioInputStream stream) throws IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = stream.read(chunk)) > 0; ) {
                data.write(chunk, 0, n);
            }
            open(stream.getFormat(), data.size());
            frames = data.size() / format.getFrameSize();
        }

        public void open(AudioFormat format, byte[] data, int offset, int length) {
            open(format, length);
            frames = length / format.getFrameSize();
        }

        // Returns once the bytes would have played.
        public int write(byte[] data, int offset, int length) {
            // A real SourceDataLine blocks only until buffer space frees up and rejects a length
            // that is not whole frames; here the caller sleeps for the full play time, and a
            // partial frame is dropped from it.
            pause(length / format.getFrameSize());
            return length;
        }

        private void pause(int frameCount) {
            try {
                Thread.sleep((long) (frameCount * 1000L / format.getFrameRate()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // A clip plays out its frames, then stops and reports STOP; a closed one has none left.
        public void start() {
            final int run;
            synchronized (this) {
                if (running) {
                    return;
                }
                running = true;
                run = ++starts;
            }
            if (info.getLineClass() != Clip.class) {
                return;
            }
            // Each start plays the clip from its first frame, since no position is kept, whereas a
            // real clip resumes where stop left it.
            Thread player = new Thread("SilentClip") {
                public void run() {
                    if (format != null) {
                        pause(frames);
                    }
                    end(run);
                }
            };
            player.setDaemon(true);
            player.start();
        }

        public void stop() {
            end(0);
        }

        // run 0 ends whichever run is playing; a play-out thread ends only its own run.
        private void end(int run) {
            synchronized (this) {
                if (!running || run != 0 && run != starts) {
                    return;
                }
                running = false;
            }
            LineEvent stop = new LineEvent(this, LineEvent.Type.STOP, AudioSystem.NOT_SPECIFIED);
            for (LineListener listener : new Vector<LineListener>(listeners)) {
                listener.update(stop);
            }
        }

        public synchronized void close() {
            open = false;
            frames = 0;
        }

        public synchronized boolean isOpen() {
            return open;
        }

        public synchronized boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return isRunning();
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int getFrameLength() {
            return frames;
        }

        public void flush() {
        }

        public void drain() {
        }

        /**
         * Always the whole buffer here, whereas a real line reports the bytes currently free.
         */
        public int available() {
            return bufferSize;
        }

        /**
         * Positions are unsupported here; a real line reports how many frames have played.
         */
        public int getFramePosition() {
            throw new UnsupportedOperationException();
        }

        public long getLongFramePosition() {
            throw new UnsupportedOperationException();
        }

        public long getMicrosecondPosition() {
            throw new UnsupportedOperationException();
        }

        public long getMicrosecondLength() {
            throw new UnsupportedOperationException();
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public void setFramePosition(int frames) {
            throw new UnsupportedOperationException();
        }

        public void setMicrosecondPosition(long microseconds) {
            throw new UnsupportedOperationException();
        }

        public void setLoopPoints(int start, int end) {
            throw new UnsupportedOperationException();
        }

        public void loop(int count) {
            throw new UnsupportedOperationException();
        }
    }
}
