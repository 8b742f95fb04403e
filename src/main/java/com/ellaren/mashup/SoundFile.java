/*
 * Decodes the first track of an audio file into a single in-memory array of 16-bit PCM, then
 * copies a time range of that array out as WAV sample data. create runs a MediaExtractor that
 * feeds a MediaCodec decoder. One loop alternately queues compressed samples and drains decoded
 * output until the decoder returns a buffer flagged end of stream. The sample rate and channel
 * count come from the track format, and are replaced if the decoder announces a different output
 * format. WriteWavFile indexes mPcm by whole frames, so it can only run on an object that create
 * has filled.
 */
package com.ellaren.mashup;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The audio of one file, decoded to 16-bit PCM by the phone's own decoders, from which a trimmed
 * range is written as WAV data.
 */
public class SoundFile {

    public interface ProgressListener {
        /**
         * Called with the fraction of the file read so far. Returning false stops the decoding.
         */
        boolean reportProgress(double fractionComplete);
    }

    public static class InvalidInputException extends Exception {
        public InvalidInputException(String message) {
            super(message);
        }
    }

    /**
     * Wait per dequeue call, in microseconds (10 ms). A call that times out returns a negative
     * index, and the loop simply tries again.
     */
    private static final long TIMEOUT_US = 10000;

    private int mSampleRate;
    private int mChannels;
    /**
     * Interleaved frames of mChannels × 2 bytes each, appended in decode order.
     */
    private byte[] mPcm;

    private SoundFile() {
    }

    /**
     * Decodes track 0 of the file at path.
     */
    public static SoundFile create(String path, ProgressListener progressListener)
            throws FileNotFoundException, IOException, InvalidInputException {
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        if (extractor.getTrackCount() < 1) {
            throw new InvalidInputException("No track in " + path);
        }
        // Only track 0 is checked, so a file whose audio sits on another track is rejected here.
        MediaFormat format = extractor.getTrackFormat(0);
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (mime == null || !mime.startsWith("audio/")) {
            throw new InvalidInputException("No audio track in " + path);
        }
        MediaCodec codec;
        try {
            codec = MediaCodec.createDecoderByType(mime);
        } catch (IOException | IllegalArgumentException e) {
            throw new InvalidInputException("No decoder for " + mime);
        }
        SoundFile soundFile = new SoundFile();
        // These container values stand unless the decoder reports its own output format below.
        soundFile.mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        soundFile.mChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        extractor.selectTrack(0);
        codec.configure(format, null, null, 0);
        codec.start();

        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long bytesRead = 0;
        boolean stopped = false;
        boolean inputDone = false;
        boolean outputDone = false;
        while (!outputDone) {
            if (!inputDone) {
                int inputIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                if (inputIndex >= 0) {
                    // A listener that returns false ends the input; what was read is still decoded.
                    int size = stopped ? -1 : extractor.readSampleData(codec.getInputBuffer(inputIndex), 0);
                    // An empty buffer flagged end of stream makes the decoder flush and flag its
                    // last output buffer. Without it, outputDone never becomes true.
                    if (size < 0) {
                        codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        codec.queueInputBuffer(inputIndex, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                        bytesRead += size;
                        // The progress figure is compressed sample bytes over file size, so
                        // container overhead keeps it below 1. For example, 50,000 bytes read from
                        // a 200,000-byte file reports 0.25.
                        stopped = !progressListener.reportProgress((double) bytesRead / file.length());
                    }
                }
            }
            int outputIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat outputFormat = codec.getOutputFormat();
                soundFile.mSampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                soundFile.mChannels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } else if (outputIndex >= 0) {
                ByteBuffer output = codec.getOutputBuffer(outputIndex);
                byte[] chunk = new byte[info.size];
                // The decoder may place the data at an offset inside the buffer, so reading starts
                // at info.offset and takes exactly info.size bytes.
                output.position(info.offset);
                output.get(chunk);
                pcm.write(chunk);
                // The buffer goes back to the codec only after its bytes are copied, because it
                // must not be read once released.
                codec.releaseOutputBuffer(outputIndex, false);
                // The buffer carrying the end flag is written too, before the loop ends.
                outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            }
        }
        codec.stop();
        codec.release();
        extractor.release();
        soundFile.mPcm = pcm.toByteArray();
        return soundFile;
    }

    /**
     * Appends the frames from startSeconds up to endSeconds, with no header. The frame count is
     * (endSeconds − startSeconds) × sample rate, as the header counts it; past the decoded end the
     * frames are silent.
     */
    public void WriteWavFile(OutputStream outputStream, float startSeconds, float endSeconds) throws IOException {
        int frameSize = mChannels * 2;
        // Seconds are truncated to a whole frame before scaling to bytes, so the start always
        // falls on a frame boundary. At 8000 Hz mono, 1.0 s gives 8000 × 2 = 16000. The clamp
        // makes a start past the end copy nothing.
        int startByte = Math.min((int) (startSeconds * mSampleRate) * frameSize, mPcm.length);
        // Sized from the requested length, not from what is left. For example, 1.5 − 0.5 s at 8000
        // Hz stereo gives 8000 × 4 = 32000 bytes. Java zero-fills it, which is the silence past
        // the decoded end.
        byte[] data = new byte[(int) ((endSeconds - startSeconds) * mSampleRate) * frameSize];
        System.arraycopy(mPcm, startByte, data, 0, Math.min(data.length, mPcm.length - startByte));
        outputStream.write(data);
    }
}
