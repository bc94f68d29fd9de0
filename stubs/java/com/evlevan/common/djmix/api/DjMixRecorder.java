/*
 * Stand-in for the native engine's mix recorder. It renders no audio: a recording is a silent
 * WAV file (44.1 kHz, 16-bit stereo) as long as the time it was recording.
 */
package com.evlevan.common.djmix.api;

import android.os.SystemClock;

import com.evlevan.common.djmix.DjMixAbstractRecorder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DjMixRecorder extends DjMixAbstractRecorder {

    private static final int SAMPLE_RATE = 44100, BYTES_PER_FRAME = 4;

    private final File recordDir;
    private File recording;
    private long startTime;

    public DjMixRecorder(File recordDir) {
        this.recordDir = recordDir;
    }

    @Override
    public synchronized boolean startRecord(String title) {
        if (recordDisabled || recording != null)
            return false;
        recordDir.mkdirs();
        recording = new File(recordDir, title + ".wav");
        startTime = SystemClock.uptimeMillis();
        return true;
    }

    @Override
    public synchronized File stopRecord() {
        File file = recording;
        if (file == null)
            return null;
        recording = null;
        long frames = (SystemClock.uptimeMillis() - startTime) * SAMPLE_RATE / 1000;
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            int dataBytes = (int) (frames * BYTES_PER_FRAME);
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + dataBytes));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE * BYTES_PER_FRAME));
            out.writeShort(Short.reverseBytes((short) BYTES_PER_FRAME));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataBytes));
            byte[] silence = new byte[BYTES_PER_FRAME * 1024];
            for (int left = dataBytes; left > 0; left -= silence.length)
                out.write(silence, 0, Math.min(left, silence.length));
            out.close();
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    @Override
    public synchronized boolean isRecording() {
        return recording != null;
    }
}
