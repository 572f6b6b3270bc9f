/*
 * Decodes a whole audio file offline. MediaExtractor picks the first track whose MIME starts with
 * audio/ and feeds its compressed samples to a MediaCodec decoder. The decoder's PCM output,
 * 16-bit or float, is scaled to floats and pushed chunk by chunk into a LocalFiles.Wav16k, whose
 * rate and channel count come from the track format and are reset when the decoder reports its own
 * output format. An unreadable file, a missing or overlong track, an unsupported codec, an empty
 * result or the deadline each end in LocalHttp.Bad, and the finally block releases the codec and
 * extractor on every path.
 */
package dev.harbor.app;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Decodes a recorded voice message file into a {@link LocalFiles.Wav16k}.
 *
 * <p>The message arrives as a whole file, not a live stream, so this is an
 * offline pull-decode through {@link MediaExtractor} and {@link MediaCodec}.</p>
 */
final class LocalVoice {
  /** How long decoding may take, in milliseconds. */
  static final long DECODE_TIME = 30_000;

  private LocalVoice() {
  }

  /** Decodes the file's first audio track into the stream the encoder takes. */
  static LocalFiles.Wav16k decode(File file) throws IOException {
    MediaExtractor extractor = new MediaExtractor();
    // Starts null so the finally block stops and releases the codec only once it has been created.
    MediaCodec codec = null;
    MediaFormat format = null;
    try {
      try {
        extractor.setDataSource(file.getPath());
      } catch (IOException | RuntimeException e) {
        throw new LocalHttp.Bad(415, "bad_attachment",
            "Harbor can't read the voice message: " + e.getMessage());
      }
      // Takes the lowest-index audio track; any video or data tracks before it are skipped.
      int track = -1;
      for (int i = 0; i < extractor.getTrackCount(); i++) {
        MediaFormat f = extractor.getTrackFormat(i);
        String mime = f.getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith("audio/")) {
          track = i;
          format = f;
          break;
        }
      }
      if (track < 0) {
        throw new LocalHttp.Bad(415, "bad_attachment",
            "The voice message has no sound track");
      }
      // Reject files longer than about two minutes.
      if (format.containsKey(MediaFormat.KEY_DURATION)
          && format.getLong(MediaFormat.KEY_DURATION) > 2 * 61_000_000L) {
        // KEY_DURATION is in microseconds, so the cutoff is 122,000,000 µs, or 122 seconds; a
        // track that gives no duration is not checked here.
        throw new LocalHttp.Bad(413, "audio_too_long",
            "A voice message may be about 2 minutes long");
      }
      // The track must be selected before readSampleData returns any samples from it.
      extractor.selectTrack(track);
      String mime = format.getString(MediaFormat.KEY_MIME);
      try {
        codec = MediaCodec.createDecoderByType(mime);
        // No surface, crypto or flags are given, so decoded output stays in byte buffers the loop
        // can read.
        codec.configure(format, null, null, 0);
        codec.start();
      } catch (IOException | RuntimeException e) {
        throw new LocalHttp.Bad(415, "bad_attachment",
            "This phone can't decode the voice message (" + mime + ")");
      }

      LocalFiles.Wav16k wav = new LocalFiles.Wav16k();
      // Fall back to 48 kHz mono when the track doesn't say.
      wav.format(format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
              ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 48000,
          format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
              ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1);

      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      float[] scratch = new float[8190];
      long deadline = System.currentTimeMillis() + DECODE_TIME;
      boolean inputDone = false;
      int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
      // Each pass offers at most one input buffer and takes at most one output buffer, each
      // waiting up to 10 ms because the timeouts are in microseconds.
      while (System.currentTimeMillis() <= deadline) {
        if (!inputDone) {
          int in = codec.dequeueInputBuffer(10_000);
          if (in >= 0) {
            ByteBuffer buffer = codec.getInputBuffer(in);
            // A null input buffer is treated as end of input; readSampleData returns -1 after the
            // last sample.
            int read = buffer == null ? -1 : extractor.readSampleData(buffer, 0);
            if (read < 0) {
              // An empty buffer flagged end-of-stream tells the decoder to flush, and no more
              // input is offered after it.
              codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              inputDone = true;
            } else {
              codec.queueInputBuffer(in, 0, read, extractor.getSampleTime(), 0);
              extractor.advance();
            }
          }
        }
        int out = codec.dequeueOutputBuffer(info, 10_000);
        if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          MediaFormat f = codec.getOutputFormat();
          // The decoder settles the real rate and channel count, and says how
          // it hands back the samples.
          wav.format(f.getInteger(MediaFormat.KEY_SAMPLE_RATE),
              f.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
          if (f.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
            // Without this key the 16-bit default stays in force.
            pcmEncoding = f.getInteger(MediaFormat.KEY_PCM_ENCODING);
          }
        } else if (out >= 0) {
          ByteBuffer buffer = codec.getOutputBuffer(out);
          if (buffer != null && info.size > 0) {
            ((Buffer) buffer).position(info.offset).limit(info.offset + info.size);
            ByteBuffer pcm = buffer.slice().order(ByteOrder.nativeOrder());
            if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
              FloatBuffer floats = pcm.asFloatBuffer();
              while (floats.hasRemaining()) {
                int take = Math.min(scratch.length, floats.remaining());
                floats.get(scratch, 0, take);
                wav.push(scratch, take);
              }
            } else {
              ShortBuffer shorts = pcm.asShortBuffer();
              while (shorts.hasRemaining()) {
                int take = Math.min(scratch.length, shorts.remaining());
                for (int i = 0; i < take; i++) {
                  // Maps signed 16-bit samples to [-1, 1): for example, -16384 becomes -0.5.
                  scratch[i] = shorts.get() / 32768f;
                }
                wav.push(scratch, take);
              }
            }
          }
          // Each dequeued buffer is returned, including empty ones, so the decoder keeps free
          // output buffers.
          codec.releaseOutputBuffer(out, false);
          if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            // Reaching end of stream with wav.out still zero is reported as a message with no
            // sound.
            if (wav.out == 0L) {
              throw new LocalHttp.Bad(415, "bad_attachment",
                  "The voice message has no sound in it");
            }
            return wav;
          }
        }
      }
      // Reached only when the 30-second deadline passes before the end-of-stream flag arrives.
      throw new LocalHttp.Bad(415, "bad_attachment",
          "The voice message took too long to decode");
    } finally {
      if (codec != null) {
        try {
          // A failure in stop is swallowed so that release and extractor.release still run.
          codec.stop();
        } catch (RuntimeException ignored) {
        }
        codec.release();
      }
      extractor.release();
    }
  }
}
