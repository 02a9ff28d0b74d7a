/*
 * Tests the WAV decoder and the waveform cache on files assembled in memory from RIFF chunks. The
 * static helpers build little-endian chunks, a fmt body and a RIFF container, and pcm16 combines
 * them; the mix command tests reuse pcm16 too. Decoded samples come back as interleaved floats in
 * the range −1 to 1, whatever the source bit depth or format. The cache is checked for its min,
 * max and RMS per bucket, for reuse, and for dropping stale entries. Malformed files must fail
 * with WavDecodingException.
 */
package dev.david629.flashbackactorreplay.audio;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class WavPcmDecoderTest {
    private final WavPcmDecoder decoder = new WavPcmDecoder();

    static ByteBuffer little(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    static byte[] chunk(String id, byte[] body) {
        // A chunk is an 8-byte header (id and unpadded size) plus the body, plus one zero pad byte
        // when the body length is odd; a 3-byte body takes 12 bytes.
        ByteBuffer buffer = little(8 + body.length + (body.length & 1));
        buffer.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(body.length).put(body);
        return buffer.array();
    }

    static byte[] fmt(int tag, int channels, int rate, int bits) {
        // Block align is the bytes per frame, for example 2 × 16 / 8 = 4 for 16-bit stereo; the
        // byte rate is the sample rate times that.
        int align = channels * bits / 8;
        return chunk("fmt ", little(16).putShort((short) tag).putShort((short) channels).putInt(rate)
                .putInt(rate * align).putShort((short) align).putShort((short) bits).array());
    }

    static byte[] riff(byte[]... chunks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF\0\0\0\0WAVE".getBytes(StandardCharsets.US_ASCII));
        for (byte[] chunk : chunks) out.writeBytes(chunk);
        return out.toByteArray();
    }

    /** 16-bit PCM from the given interleaved samples. */
    static byte[] pcm16(int rate, int channels, short... samples) {
        // Two bytes per 16-bit sample.
        ByteBuffer data = little(samples.length * 2);
        for (short sample : samples) data.putShort(sample);
        // An odd-sized chunk before the data exercises the pad byte.
        return riff(fmt(1, channels, rate, 16), chunk("junk", new byte[] {1, 2, 3}), chunk("data", data.array()));
    }

    @Test
    void decodesAWavFileAndComputesItsWaveform(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("voice.wav");
        Files.write(file, pcm16(8000, 2, (short) 32767, (short) -32768, (short) 16384, (short) 16384,
                (short) 0, (short) 0, (short) -16384, (short) -8192));
        PcmAudio audio = decoder.decode(file);
        // 16-bit values are divided by 32768, so −32768 maps to −1, 16384 to 0.5, and 32767 to
        // just under 1.
        assertEquals(new PcmAudio(8000, 2, new float[] {32767 / 32768f, -1f, 0.5f, 0.5f, 0f, 0f, -0.5f, -0.25f}), audio);

        WaveformCache cache = new WaveformCache();
        ExternalAudioReference reference = ExternalAudioReference.of(file);
        WaveformData waveform = cache.getOrCompute(reference, audio, 2);
        // Two frames per bucket, each frame the mean of its channels.
        float first = (32767 / 32768f - 1f) / 2;
        // Frame means are first, 0.5, 0 and −0.375; the first bucket's two frames give min first
        // and max 0.5, and the second's give min −0.375 and max 0.
        assertArrayEquals(new float[] {first, -0.375f}, waveform.copyMinimum());
        assertArrayEquals(new float[] {0.5f, 0f}, waveform.copyMaximum());
        // Second bucket RMS: sqrt((0² + 0.375²) / 2), where 0.375² = 0.140625.
        assertArrayEquals(new float[] {(float) Math.sqrt((first * first + 0.25) / 2), (float) Math.sqrt(0.140625 / 2)},
                waveform.copyRms(), 1e-7f);
        // A repeat request for an unchanged file returns the cached instance.
        assertSame(waveform, cache.getOrCompute(reference, audio, 2));
        // A file rewritten at the same path is a new waveform, and the stale entry is dropped.
        Files.write(file, pcm16(8000, 1, (short) 0));
        // The reference alone is enough to notice the rewrite, even though the same decoded audio
        // is passed in again.
        assertNotSame(waveform, cache.getOrCompute(reference, audio, 2));
        assertEquals(1, cache.size());
    }

    @Test
    void scalesEveryBitDepthToMinusOneToOne() throws IOException {
        // 8-bit samples are unsigned and centred on 128: (b − 128) / 128 gives −1, 0 and 127/128.
        assertArrayEquals(new float[] {-1f, 0f, 127 / 128f}, decoder.decode(
                riff(fmt(1, 1, 8000, 8), chunk("data", new byte[] {0, (byte) 128, (byte) 255}))).copyInterleavedSamples());
        byte[] pcm24 = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, (byte) 0x80, (byte) 0xFF, (byte) 0xFF, 0x7F};
        // 24-bit samples are signed little-endian and divided by 8388608 (2²³).
        assertArrayEquals(new float[] {-1 / 8388608f, -1f, 8388607 / 8388608f},
                decoder.decode(riff(fmt(1, 1, 8000, 24), chunk("data", pcm24))).copyInterleavedSamples());
        // IEEE float through WAVE_FORMAT_EXTENSIBLE, with the fmt chunk after the data chunk;
        // out-of-range samples are clamped and NaN becomes silence.
        byte[] extensible = little(40).putShort((short) 0xFFFE).putShort((short) 1).putInt(8000).putInt(32000)
                .putShort((short) 4).putShort((short) 32).putShort((short) 22).putShort((short) 32).putInt(4)
                .putShort((short) 3).array();
        byte[] floats = little(12).putFloat(0.25f).putFloat(2f).putFloat(Float.NaN).array();
        // 0.25 passes through, 2 is clamped to 1, and NaN becomes 0; the decoder has to find fmt
        // even though it comes after data.
        assertArrayEquals(new float[] {0.25f, 1f, 0f},
                decoder.decode(riff(chunk("data", floats), chunk("fmt ", extensible))).copyInterleavedSamples());
    }

    @Test
    void rejectsMalformedFiles() {
        // An otherwise valid 4-byte data chunk that each bad case reuses.
        byte[] data = chunk("data", new byte[4]);
        // The first case has the wrong RIFF magic, and the last declares 100 data bytes but ends
        // right after the chunk header.
        List<byte[]> malformed = List.of(
                "RIFX\0\0\0\0WAVE".getBytes(StandardCharsets.US_ASCII),
                riff(data),                                                 // no fmt chunk
                riff(fmt(1, 1, 8000, 16)),                                  // no data chunk
                riff(fmt(1, 1, 8000, 16), chunk("data", new byte[3])),      // half a frame
                riff(fmt(1, 1, 8000, 12), data),                            // unsupported depth
                riff(fmt(2, 1, 8000, 16), data),                            // ADPCM
                riff(fmt(1, 0, 8000, 16), data),                            // no channels
                riff(fmt(1, 1, 0, 16), data),                               // no sample rate
                riff(fmt(1, 1, 8000, 16), little(8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(100).array()));
        for (byte[] bytes : malformed) {
            // Each case must fail with the decoder's own exception rather than some other runtime
            // error.
            assertThrows(WavDecodingException.class, () -> decoder.decode(bytes));
        }
    }
}
