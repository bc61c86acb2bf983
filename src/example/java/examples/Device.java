package examples;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of the device (Robolectric's shadows): WAV files as the microphone and as audio
 * files that the media extractor and decoder read.
 */
public final class Device {
  private Device() {
  }

  /** The PCM of a 16-bit WAV file, with its sample rate and channel count. */
  public static final class Wav {
    public final byte[] pcm;
    public final int sampleRate;
    public final int channels;

    public Wav(byte[] file) {
      ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
      channels = header.getShort(22);
      sampleRate = header.getInt(24);
      pcm = Arrays.copyOfRange(file, 44, file.length);
    }

    public static Wav read(File file) throws IOException {
      return new Wav(Files.readAllBytes(file.toPath()));
    }
  }

  /** The AudioRecord that read last from the microphone. */
  public static volatile AudioRecord lastRecord;

  /**
   * Every AudioRecord reads the WAV's PCM from its start while it is recording (a read before
   * startRecording fails as on a device), at the microphone's real rate; after the end, it hears
   * silence.
   */
  public static void microphone(Wav wav) {
    // the host asks for a source on every read: each AudioRecord's position is kept here
    Map<AudioRecord, int[]> positions = Collections.synchronizedMap(new WeakHashMap<>());
    ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
          return AudioRecord.ERROR_INVALID_OPERATION;
        }
        lastRecord = record;
        int[] position = positions.computeIfAbsent(record, r -> new int[1]);
        boolean silent = position[0] >= wav.pcm.length;
        int count = silent ? sizeInBytes : Math.min(sizeInBytes, wav.pcm.length - position[0]);
        if (silent) {
          Arrays.fill(audioData, offsetInBytes, offsetInBytes + count, (byte) 0);
        } else {
          System.arraycopy(wav.pcm, position[0], audioData, offsetInBytes, count);
          position[0] += count;
        }
        // a microphone gives 16,000 samples (32,000 bytes) a second
        try {
          Thread.sleep(count * 1000L / (wav.sampleRate * 2L * wav.channels));
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        return count;
      }

      @Override
      public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
        byte[] bytes = new byte[sizeInBytes];
        int count = readInByteArray(bytes, 0, sizeInBytes, isBlocking);
        if (count > 0) {
          buffer.put(bytes, 0, count);
        }
        return count;
      }
    });
  }

  /**
   * The WAV at that path reads as an audio file: one AAC track whose samples a registered decoder
   * gives back as the WAV's PCM.
   */
  public static void audioFile(String path) throws IOException {
    Wav wav = Wav.read(new File(path));
    MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, wav.sampleRate, wav.channels);
    format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, wav.pcm);
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
        new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
  }
}
