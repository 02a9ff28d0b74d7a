/*
 * Turns a WAV, MP3 or OGG reference into PCM audio inside an AudioDecodeResult, and reports
 * missing files, tool failures and I/O errors as failure statuses instead of checked exceptions.
 * WAV files go straight to WavPcmDecoder. MP3 and OGG files are first converted by an FFmpeg child
 * process into a temporary 16-bit PCM WAV, which is decoded the same way and then deleted. The
 * FFmpeg path is fixed at construction, and discover finds it through FfmpegLocator.
 */
package dev.david629.flashbackactorreplay.audio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class ExternalAudioDecoder {
    /**
     * Limit for one FFmpeg run; a run that exceeds it is reported as TIMEOUT.
     */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofMinutes(2);

    private final Optional<Path> ffmpegExecutable;
    private final WavPcmDecoder wavDecoder;
    private final CommandRunner commandRunner;
    private final Duration timeout;

    public ExternalAudioDecoder(Optional<Path> ffmpegExecutable) {
        this(ffmpegExecutable, new WavPcmDecoder(), new ProcessBuilderCommandRunner(), DEFAULT_TIMEOUT);
    }

    public static ExternalAudioDecoder discover(Optional<Path> configuredFfmpegPath) {
        return new ExternalAudioDecoder(new FfmpegLocator().discover(configuredFfmpegPath));
    }

    ExternalAudioDecoder(
            Optional<Path> ffmpegExecutable,
            WavPcmDecoder wavDecoder,
            CommandRunner commandRunner,
            Duration timeout) {
        // Storing the path as absolute and normalized means the first command argument never
        // depends on a relative path.
        this.ffmpegExecutable = Objects.requireNonNull(ffmpegExecutable, "ffmpegExecutable")
                .map(path -> path.toAbsolutePath().normalize());
        this.wavDecoder = Objects.requireNonNull(wavDecoder, "wavDecoder");
        this.commandRunner = Objects.requireNonNull(commandRunner, "commandRunner");
        this.timeout = Objects.requireNonNull(timeout, "timeout");
    }

    public AudioDecodeResult decode(ExternalAudioReference source) {
        Objects.requireNonNull(source, "source");
        try {
            // The file is checked first, so a missing or unreadable file reports MISSING_FILE
            // before any format or FFmpeg check.
            source.requireReadableFile();
        } catch (IOException exception) {
            return AudioDecodeResult.failure(AudioDecodeStatus.MISSING_FILE, exception.getMessage());
        }
        if (source.type() == AudioFileType.WAV) {
            return decodeWav(source.path());
        }
        // WAV is handled above and the enum holds only WAV, MP3 and OGG, so no current value
        // reaches this branch.
        if (source.type() != AudioFileType.MP3 && source.type() != AudioFileType.OGG) {
            return AudioDecodeResult.failure(AudioDecodeStatus.UNSUPPORTED_FORMAT, "Unsupported audio format");
        }
        if (ffmpegExecutable.isEmpty()) {
            return AudioDecodeResult.failure(
                    AudioDecodeStatus.FFMPEG_UNAVAILABLE,
                    "FFmpeg is required to decode MP3 and OGG files; configure its executable or add it to PATH");
        }

        Path temporaryWav = null;
        try {
            // The unique empty file is created before FFmpeg runs; -y below lets FFmpeg overwrite
            // it without prompting.
            temporaryWav = Files.createTempFile("flashback-actor-replay-audio-", ".wav");
            List<String> command = new ArrayList<>();
            command.add(ffmpegExecutable.orElseThrow().toString());
            // -nostdin stops FFmpeg from reading standard input, and -loglevel error limits its
            // messages to errors, which then form the failure text.
            command.add("-nostdin");
            command.add("-hide_banner");
            command.add("-loglevel"); command.add("error");
            command.add("-y");
            command.add("-i"); command.add(source.path().toString());
            // Only the first audio stream of the input is taken, video is dropped, and samples are
            // written as signed 16-bit little-endian PCM for WavPcmDecoder.
            command.add("-map"); command.add("0:a:0");
            command.add("-vn");
            command.add("-c:a"); command.add("pcm_s16le");
            command.add(temporaryWav.toString());

            CommandRunResult result = commandRunner.run(command, timeout);
            // The timeout is checked before success because a timed-out result is also
            // unsuccessful and would otherwise be reported as PROCESS_FAILED.
            if (result.timedOut()) {
                return AudioDecodeResult.failure(AudioDecodeStatus.TIMEOUT, "FFmpeg audio decoding timed out");
            }
            if (!result.successful()) {
                return AudioDecodeResult.failure(AudioDecodeStatus.PROCESS_FAILED,
                        "FFmpeg audio decoding failed (exit " + result.exitCode() + "): "
                                + compact(result.output()));
            }
            // Errors in the converted file map to INVALID_AUDIO or IO_ERROR, exactly as for a
            // native WAV.
            return decodeWav(temporaryWav);
        } catch (InterruptedException exception) {
            // Sets the interrupt flag again so that callers further up still see the interruption.
            Thread.currentThread().interrupt();
            return AudioDecodeResult.failure(AudioDecodeStatus.IO_ERROR, "FFmpeg decoding was interrupted");
        } catch (IOException exception) {
            return AudioDecodeResult.failure(AudioDecodeStatus.IO_ERROR,
                    "Unable to decode audio: " + exception.getMessage());
        } finally {
            // Runs on every return path once the temporary file exists; if deletion fails, the
            // file is instead removed when the JVM exits.
            if (temporaryWav != null) {
                try {
                    Files.deleteIfExists(temporaryWav);
                } catch (IOException ignored) {
                    temporaryWav.toFile().deleteOnExit();
                }
            }
        }
    }

    private AudioDecodeResult decodeWav(Path path) {
        try {
            return AudioDecodeResult.success(wavDecoder.decode(path));
        } catch (WavDecodingException exception) {
            return AudioDecodeResult.failure(AudioDecodeStatus.INVALID_AUDIO, exception.getMessage());
        } catch (IOException exception) {
            return AudioDecodeResult.failure(AudioDecodeStatus.IO_ERROR, exception.getMessage());
        }
    }

    /**
     * Collapses runs of whitespace, newlines included, into single spaces, and keeps at most 500
     * characters followed by an ellipsis, so a multi-line FFmpeg error fits on one line.
     */
    private static String compact(String output) {
        String compacted = Objects.requireNonNullElse(output, "").replaceAll("\\s+", " ").trim();
        return compacted.length() <= 500 ? compacted : compacted.substring(0, 500) + "...";
    }
}
