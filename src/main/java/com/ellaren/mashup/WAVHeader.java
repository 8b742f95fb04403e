package com.ellaren.mashup;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 44-byte header of a 16-bit PCM WAV file, little-endian.
 */
public class WAVHeader {

    /**
     * numSamples counts frames, so the data holds numSamples × channels × 2 bytes.
     */
    public static byte[] getWAVHeader(int sampleRate, int channels, int numSamples) {
        int dataSize = numSamples * channels * 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        header.putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        header.put("data".getBytes()).putInt(dataSize);
        return header.array();
    }
}
