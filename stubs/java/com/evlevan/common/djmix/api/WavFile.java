/*
 * Stand-in for the native engine's decoder: it reads uncompressed PCM WAV files only, for their
 * duration and their peak envelope (one byte for each 5 ms, 0..127).
 */
package com.evlevan.common.djmix.api;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class WavFile {

    /** Milliseconds of audio that one peak byte stands for */
    public static final int PEAK_MS = 5;

    public final double durationMs;
    public final byte[] peaks;

    private WavFile(double durationMs, byte[] peaks) {
        this.durationMs = durationMs;
        this.peaks = peaks;
    }

    /** Reads a WAV file; throws FileNotFoundException when it is missing, IOException when it is no PCM WAV */
    public static WavFile read(String path) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(new File(path)));
        try {
            byte[] id = new byte[4];
            in.readFully(id);
            if (!"RIFF".equals(new String(id, "US-ASCII")))
                throw new IOException("not a RIFF file");
            in.readInt();
            in.readFully(id);
            if (!"WAVE".equals(new String(id, "US-ASCII")))
                throw new IOException("not a WAVE file");
            int channels = 0, sampleRate = 0, bits = 0;
            while (true) {
                in.readFully(id);
                int size = Integer.reverseBytes(in.readInt());
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("fmt ")) {
                    int format = Short.reverseBytes(in.readShort());
                    channels = Short.reverseBytes(in.readShort());
                    sampleRate = Integer.reverseBytes(in.readInt());
                    in.skipBytes(6);
                    bits = Short.reverseBytes(in.readShort());
                    in.skipBytes(size - 16 + (size & 1));
                    if (format != 1 || channels <= 0 || sampleRate <= 0 || bits % 8 != 0 || bits == 0)
                        throw new IOException("not uncompressed PCM");
                } else if (chunk.equals("data")) {
                    if (sampleRate == 0)
                        throw new IOException("data before fmt");
                    return readData(in, size, channels, sampleRate, bits / 8);
                } else {
                    in.skipBytes(size + (size & 1));
                }
            }
        } finally {
            in.close();
        }
    }

    private static WavFile readData(DataInputStream in, int size, int channels, int sampleRate, int bytesPerSample)
            throws IOException {
        int frameBytes = channels * bytesPerSample;
        long frames = (size & 0xffffffffL) / frameBytes;
        int framesPerPeak = Math.max(1, sampleRate * PEAK_MS / 1000);
        byte[] peaks = new byte[(int) ((frames + framesPerPeak - 1) / framesPerPeak)];
        byte[] frame = new byte[frameBytes];
        long fullScale = 1L << (bytesPerSample * 8 - 1);
        for (long f = 0; f < frames; f++) {
            in.readFully(frame);
            int peak = peaks[(int) (f / framesPerPeak)];
            for (int c = 0; c < channels; c++) {
                long sample = 0;
                for (int b = bytesPerSample - 1; b >= 0; b--)
                    sample = (sample << 8) | (frame[c * bytesPerSample + b] & 0xff);
                // 8-bit WAV is unsigned, wider samples are signed little-endian
                sample = bytesPerSample == 1 ? sample - 128 : (sample << (64 - bytesPerSample * 8)) >> (64 - bytesPerSample * 8);
                peak = (int) Math.max(peak, Math.min(127, Math.abs(sample) * 127 / (fullScale - 1)));
            }
            peaks[(int) (f / framesPerPeak)] = (byte) peak;
        }
        return new WavFile(frames * 1000.0 / sampleRate, peaks);
    }
}
