/*
 * Parses a RIFF/WAVE image held in memory by walking its chunks, keeping the last fmt chunk and
 * the first data chunk. It then validates the format and converts every sample to a float to build
 * a PcmAudio. Files are limited to 256 MiB and decoded output to 64 Mi samples, so the float array
 * stays bounded. All multi-byte fields are read as little-endian by the helper methods at the end.
 */
package dev.david629.flashbackactorreplay.audio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Decoder for RIFF/WAVE integer PCM and IEEE float PCM.
 *
 * <p>Integer samples are scaled by the exact signed-integer magnitude for the
 * advertised bit depth ({@code 2^(bits - 1)}); IEEE float samples are copied
 * without renormalization.
 */
public final class WavPcmDecoder {

    private static final long MAX_WAV_BYTES = 256L * 1024L * 1024L;
    /**
     * This also keeps the sample count well within int range before the cast that sizes the array.
     */
    private static final long MAX_DECODED_SAMPLES = 64L * 1024L * 1024L;

    private static final int WAVE_FORMAT_PCM = 0x0001;
    private static final int WAVE_FORMAT_IEEE_FLOAT = 0x0003;
    private static final int WAVE_FORMAT_EXTENSIBLE = 0xFFFE;

    public PcmAudio decode(Path path) throws IOException {
        long fileSize = Files.size(path);
        // The size is checked before reading, so oversized files are never loaded into memory.
        // Twelve bytes is the RIFF header alone.
        if (fileSize < 12 || fileSize > MAX_WAV_BYTES) {
            throw new WavDecodingException("WAV file size is invalid or exceeds 256 MiB: " + fileSize);
        }
        return decode(Files.readAllBytes(path));
    }

    public PcmAudio decode(byte[] bytes) throws WavDecodingException {
        if (bytes == null || bytes.length < 12) {
            throw new WavDecodingException("WAV header is truncated");
        }
        // The RIFF size field at bytes 4 to 7 is not used, because the chunk walk is bounded by
        // the real array length.
        if (!asciiEquals(bytes, 0, "RIFF") || !asciiEquals(bytes, 8, "WAVE")) {
            throw new WavDecodingException("Only little-endian RIFF/WAVE files are supported");
        }

        Format format = null;
        int dataOffset = -1;
        int dataLength = -1;
        int cursor = 12;
        // Each chunk begins with an 8-byte id and length header. Fewer than 8 leftover bytes at
        // the end are ignored.
        while (cursor + 8 <= bytes.length) {
            String chunkId = new String(bytes, cursor, 4, StandardCharsets.US_ASCII);
            long chunkLengthLong = u32(bytes, cursor + 4);
            cursor += 8;
            // The declared length must fit in the remaining bytes. At cursor 44 in a 100-byte
            // array, at most 56 is accepted.
            if (chunkLengthLong > Integer.MAX_VALUE || chunkLengthLong > bytes.length - cursor) {
                throw new WavDecodingException("WAV chunk is truncated: " + chunkId);
            }
            int chunkLength = (int) chunkLengthLong;

            if ("fmt ".equals(chunkId)) {
                // Each fmt chunk replaces the one before it, so the last one wins.
                format = readFormat(bytes, cursor, chunkLength);
            } else if ("data".equals(chunkId) && dataOffset < 0) {
                dataOffset = cursor;
                dataLength = chunkLength;
            }

            // Odd-sized chunks are followed by one pad byte, so a 3-byte chunk starting at cursor
            // 20 ends at 24.
            long next = (long) cursor + chunkLength + (chunkLength & 1);
            if (next > bytes.length) {
                // Tolerate a missing padding byte after a final odd-sized chunk.
                if ((long) cursor + chunkLength == bytes.length) {
                    cursor = bytes.length;
                    continue;
                }
                throw new WavDecodingException("WAV chunk padding is truncated: " + chunkId);
            }
            cursor = (int) next;
        }

        if (format == null) {
            throw new WavDecodingException("WAV fmt chunk is missing");
        }
        if (dataOffset < 0) {
            throw new WavDecodingException("WAV data chunk is missing");
        }
        // A partial frame is rejected. With blockAlign 4, as in 16-bit stereo, a 10-byte data
        // chunk fails this check.
        if (dataLength % format.blockAlign != 0) {
            throw new WavDecodingException("WAV data is not aligned to complete sample frames");
        }

        int frameCount = dataLength / format.blockAlign;
        long sampleCount = (long) frameCount * format.channels;
        if (sampleCount > MAX_DECODED_SAMPLES) {
            throw new WavDecodingException("WAV contains too many decoded samples");
        }

        float[] samples = new float[(int) sampleCount];
        // Since blockAlign equals channels times sampleBytes, the reads stay inside the data
        // chunk.
        int sampleBytes = format.bitsPerSample / 8;
        int offset = dataOffset;
        for (int sample = 0; sample < samples.length; sample++) {
            samples[sample] = readSample(bytes, offset, format.formatTag, format.bitsPerSample);
            offset += sampleBytes;
        }
        return new PcmAudio(format.sampleRate, format.channels, samples);
    }

    private static Format readFormat(byte[] bytes, int offset, int length)
            throws WavDecodingException {
        if (length < 16) {
            throw new WavDecodingException("WAV fmt chunk is shorter than 16 bytes");
        }

        // The fields are read at fixed offsets within the fmt chunk: tag at 0, channels at 2, rate
        // at 4, block align at 12 and bits at 14. The byte rate at 8 is ignored.
        int formatTag = u16(bytes, offset);
        int channels = u16(bytes, offset + 2);
        long sampleRateLong = u32(bytes, offset + 4);
        int blockAlign = u16(bytes, offset + 12);
        int bitsPerSample = u16(bytes, offset + 14);

        if (formatTag == WAVE_FORMAT_EXTENSIBLE) {
            // The extension size at offset 16 must be at least 22. The real encoding tag is then
            // taken from the first two bytes of the sub-format at offset 24.
            if (length < 40 || u16(bytes, offset + 16) < 22) {
                throw new WavDecodingException("WAVE_FORMAT_EXTENSIBLE fmt chunk is truncated");
            }
            formatTag = u16(bytes, offset + 24);
        }

        if (formatTag != WAVE_FORMAT_PCM && formatTag != WAVE_FORMAT_IEEE_FLOAT) {
            throw new WavDecodingException("Unsupported WAV encoding tag: " + formatTag);
        }
        if (channels < 1 || channels > 32) {
            throw new WavDecodingException("Unsupported WAV channel count: " + channels);
        }
        if (sampleRateLong < 1 || sampleRateLong > 768_000) {
            throw new WavDecodingException("Invalid WAV sample rate: " + sampleRateLong);
        }

        // Integer PCM allows 8, 16, 24 or 32 bits, and float allows 32 or 64 bits.
        boolean validBits = formatTag == WAVE_FORMAT_PCM
                ? bitsPerSample == 8 || bitsPerSample == 16 || bitsPerSample == 24 || bitsPerSample == 32
                : bitsPerSample == 32 || bitsPerSample == 64;
        if (!validBits) {
            throw new WavDecodingException("Unsupported WAV bit depth: " + bitsPerSample);
        }

        // For example, stereo 24-bit gives 2 × 3 = 6 bytes per frame.
        int expectedBlockAlign = channels * (bitsPerSample / 8);
        if (blockAlign != expectedBlockAlign) {
            throw new WavDecodingException("WAV block alignment does not match its format");
        }
        return new Format(formatTag, channels, (int) sampleRateLong, blockAlign, bitsPerSample);
    }

    private static float readSample(byte[] bytes, int offset, int formatTag, int bits) {
        if (formatTag == WAVE_FORMAT_IEEE_FLOAT) {
            // Float data is not rescaled. 64-bit values are narrowed to float, and PcmAudio later
            // clamps anything out of range or non-finite.
            return bits == 32
                    ? Float.intBitsToFloat(i32(bytes, offset))
                    : (float) Double.longBitsToDouble(i64(bytes, offset));
        }

        return switch (bits) {
            // 8-bit PCM is unsigned and centred on 128, so 0 maps to -1.0, 128 to 0.0 and 255 to
            // 0.9921875.
            case 8 -> ((bytes[offset] & 0xFF) - 128) / 128.0f;
            // The cast to short sign-extends, so 0x8000 becomes -32768, which maps to -1.0.
            case 16 -> (short) u16(bytes, offset) / 32768.0f;
            case 24 -> {
                int value = (bytes[offset] & 0xFF)
                        | ((bytes[offset + 1] & 0xFF) << 8)
                        | ((bytes[offset + 2] & 0xFF) << 16);
                // Bit 23 is the sign and is copied into the top byte, so 0xFFFFFF becomes -1,
                // about -1.19e-7.
                if ((value & 0x00800000) != 0) {
                    value |= 0xFF000000;
                }
                yield value / 8388608.0f;
            }
            // The division is done in double before narrowing, so Integer.MIN_VALUE maps to
            // exactly -1.0.
            case 32 -> (float) (i32(bytes, offset) / 2147483648.0);
            default -> throw new IllegalStateException("Validated bit depth became unsupported");
        };
    }

    private static boolean asciiEquals(byte[] bytes, int offset, String expected) {
        // A range that runs past the array counts as a mismatch instead of throwing.
        if (offset < 0 || offset + expected.length() > bytes.length) {
            return false;
        }
        for (int i = 0; i < expected.length(); i++) {
            if ((byte) expected.charAt(i) != bytes[offset + i]) {
                return false;
            }
        }
        return true;
    }

    private static int u16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8);
    }

    private static long u32(byte[] bytes, int offset) {
        // The value is masked to unsigned, so 0xFFFFFFFF reads as 4294967295 rather than -1.
        return i32(bytes, offset) & 0xFFFF_FFFFL;
    }

    private static int i32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF)
                | ((bytes[offset + 1] & 0xFF) << 8)
                | ((bytes[offset + 2] & 0xFF) << 16)
                | ((bytes[offset + 3] & 0xFF) << 24);
    }

    private static long i64(byte[] bytes, int offset) {
        // The two little-endian 32-bit halves are combined, with the low word first in memory.
        return (i32(bytes, offset) & 0xFFFF_FFFFL)
                | ((i32(bytes, offset + 4) & 0xFFFF_FFFFL) << 32);
    }

    private record Format(
            int formatTag,
            int channels,
            int sampleRate,
            int blockAlign,
            int bitsPerSample) {
    }
}
