/*
 * Turns a mix request into an FFmpeg argument list plus the companion file that list will write.
 * build checks that the executable, the official video and every clip source are files before
 * producing anything. It then lists the official video as input 0 and the clips as inputs 1..N,
 * and assembles one filter_complex graph from three parts: the optional original audio, one
 * trim/volume/fade/delay chain per clip, and an amix or anull stage followed by apad.
 * FfmpegMixService also calls deriveOutputPath, so both classes agree on the target name. number
 * renders every double that goes into a filter option.
 */
package dev.david629.flashbackactorreplay.audio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Builds FFmpeg arguments without shell interpolation. Every source path is kept as an individual
 * process argument and existing files are never overwritten.
 */
public final class FfmpegMixCommandBuilder {

    /**
     * Builds an automated FFmpeg mix command.
     *
     * @param ffmpegExecutable resolved FFmpeg binary
     * @param request mix request containing the official video and audio sources
     * @return complete command arguments and target {@code .actor-replay-mixed} file
     * @throws IOException if required files cannot be read
     */
    public FfmpegMixCommand build(
            Path ffmpegExecutable,
            FfmpegMixRequest request
    ) throws IOException {
        Objects.requireNonNull(ffmpegExecutable, "ffmpegExecutable");
        Objects.requireNonNull(request, "request");

        // The executable is made absolute and normalized, so the first argument does not depend on
        // the working directory of the launching process.
        Path ffmpeg = ffmpegExecutable.toAbsolutePath().normalize();
        if (!Files.isRegularFile(ffmpeg)) {
            throw new IOException("FFmpeg executable does not exist: " + ffmpeg);
        }
        if (
                !Files.isRegularFile(request.officialVideo())
                || !Files.isReadable(request.officialVideo())
        ) {
            throw new IOException(
                    "Official video does not exist or is not readable: "
                            + request.officialVideo()
            );
        }
        for (AudioMixClip clip : request.clips()) {
            clip.source().requireReadableFile();
        }

        Path output = deriveOutputPath(request.officialVideo());
        if (output.equals(request.officialVideo())) {
            throw new IllegalArgumentException(
                    "Mixed output must never replace the official video"
            );
        }

        List<String> arguments = new ArrayList<>();
        arguments.add(ffmpeg.toString());
        // -nostdin stops FFmpeg from reading the parent's standard input, and "-loglevel error"
        // keeps its diagnostic output to errors only.
        arguments.add("-nostdin");
        arguments.add("-hide_banner");
        arguments.add("-loglevel");
        arguments.add("error");

        // Input 0 is the official video. Inputs 1..N are external clips in request order.
        arguments.add("-i");
        arguments.add(request.officialVideo().toString());
        for (AudioMixClip clip : request.clips()) {
            arguments.add("-i");
            arguments.add(clip.source().path().toString());
        }

        List<String> filters = new ArrayList<>();
        List<String> mixInputs = new ArrayList<>();
        if (request.includeOriginalAudio()) {
            // [0:a:0] is the first audio stream of the official video. aresample with async=1 and
            // first_pts=0 makes its timestamps start at zero, so it lines up with the clip chains,
            // which are also reset to zero.
            filters.add("[0:a:0]aresample=async=1:first_pts=0[base]");
            mixInputs.add("[base]");
        }
        for (int index = 0; index < request.clips().size(); index++) {
            AudioMixClip clip = request.clips().get(index);
            // Clip inputs are shifted by one because input 0 is the official video, so the clip at
            // list position 0 is read from input 1 and labelled actor_audio_1.
            int inputIndex = index + 1;
            String outputLabel = "actor_audio_" + inputIndex;
            // Example chain for start 1.5, duration 10, volume 0.8, fade in 0.5, fade out 2,
            // offset 3.25:
            // [1:a:0]atrim=start=1.5:duration=10,asetpts=PTS-STARTPTS,volume=0.8,afade=t=in:st=0:d=0.5,afade=t=out:st=8:d=2,adelay=3250:all=1[actor_audio_1].
            StringBuilder filter = new StringBuilder()
                    .append('[')
                    .append(inputIndex)
                    .append(":a:0]")
                    .append("atrim=start=")
                    .append(number(clip.trimStartSeconds()));
            clip.trimDurationSeconds()
                    .ifPresent(duration ->
                            filter.append(":duration=")
                                    .append(number(duration))
                    );
            // asetpts resets the trimmed clip's timestamps to zero, so the fade start times and
            // the delay below are measured from the clip's own start. A muted clip keeps its whole
            // chain with volume 0, so the number of mix inputs does not depend on muting.
            filter.append(",asetpts=PTS-STARTPTS")
                    .append(",volume=")
                    .append(number(clip.muted() ? 0.0d : clip.volume()));
            if (clip.fadeInSeconds() > 0.0d) {
                filter.append(",afade=t=in:st=0:d=")
                        .append(number(clip.fadeInSeconds()));
            }
            // The fade-out is placed relative to the trimmed clip, at trim duration minus fade
            // length, for example 10 − 2 gives st=8. A fade-out therefore needs a trim duration;
            // with none, orElseThrow throws NoSuchElementException.
            if (clip.fadeOutSeconds() > 0.0d) {
                double fadeStart = clip.trimDurationSeconds()
                                .orElseThrow()
                        - clip.fadeOutSeconds();
                filter.append(",afade=t=out:st=")
                        .append(number(fadeStart))
                        .append(":d=")
                        .append(number(clip.fadeOutSeconds()));
            }
            // adelay takes milliseconds, so 3.25 s becomes 3250, and all=1 delays every channel of
            // the clip. Offsets of zero or below add no delay stage.
            if (clip.timelineOffsetSeconds() > 0.0d) {
                long delayMillis = Math.round(
                        clip.timelineOffsetSeconds() * 1000.0d
                );
                filter.append(",adelay=")
                        .append(delayMillis)
                        .append(":all=1");
            }
            filter.append('[')
                    .append(outputLabel)
                    .append(']');
            filters.add(filter.toString());
            mixInputs.add("[" + outputLabel + "]");
        }

        // A single input occurs only when the original audio is excluded and there is exactly one
        // clip, because a request always has at least one clip. anull passes that stream through
        // under the shared mixed_unpadded label.
        if (mixInputs.size() == 1) {
            filters.add(mixInputs.getFirst() + "anull[mixed_unpadded]");
        } else {
            // duration=longest keeps the mix going until its longest input ends. normalize=0 stops
            // amix from scaling inputs down by their count, so each clip's volume value is applied
            // as given.
            filters.add(
                    String.join("", mixInputs)
                            + "amix=inputs="
                            + mixInputs.size()
                            + ":duration=longest"
                            + ":dropout_transition=0"
                            + ":normalize=0"
                            + "[mixed_unpadded]"
            );
        }
        // Padded audio together with -shortest lets the official video decide the output duration.
        filters.add("[mixed_unpadded]apad[mixed_audio]");

        arguments.add("-filter_complex");
        arguments.add(String.join(";", filters));
        arguments.add("-map");
        // Only the first video stream of the official video is mapped, and -c:v copy passes it
        // through without re-encoding.
        arguments.add("0:v:0");
        arguments.add("-map");
        arguments.add("[mixed_audio]");
        // Copy global container metadata from the official video.
        arguments.add("-map_metadata");
        arguments.add("0");
        arguments.add("-c:v");
        arguments.add("copy");
        arguments.add("-c:a");
        // The audio codec is chosen from the output extension, which is the same extension as the
        // official video's.
        arguments.add(audioCodecFor(output));
        arguments.add("-shortest");
        // -n makes FFmpeg refuse to overwrite an existing output. The output path must stay the
        // last argument, because FfmpegMixService replaces that last element with its temporary
        // path.
        arguments.add("-n");
        arguments.add(output.toString());
        return new FfmpegMixCommand(arguments, output);
    }

    /**
     * Derives the non-destructive companion output path.
     *
     * @param officialVideo validated official video
     * @return {@code name.actor-replay-mixed.extension}
     */
    public static Path deriveOutputPath(Path officialVideo) {
        // Example: /videos/take.mp4 becomes /videos/take.actor-replay-mixed.mp4. The name is split
        // at its last dot, so archive.v2.mkv becomes archive.v2.actor-replay-mixed.mkv.
        Objects.requireNonNull(officialVideo, "officialVideo");
        Path normalized = officialVideo.toAbsolutePath().normalize();
        Path fileNamePath = normalized.getFileName();
        if (fileNamePath == null) {
            throw new IllegalArgumentException(
                    "Official video path has no file name"
            );
        }
        String fileName = fileNamePath.toString();
        int extensionIndex = fileName.lastIndexOf('.');
        // Rejects names with no dot, names whose only dot comes first (".mp4"), and names ending
        // in a dot, because each of these would leave either an empty stem or an empty extension.
        if (extensionIndex <= 0 || extensionIndex == fileName.length() - 1) {
            throw new IllegalArgumentException(
                    "Official video must have a file extension: "
                            + normalized
            );
        }
        String outputName = fileName.substring(0, extensionIndex)
                + ".actor-replay-mixed"
                + fileName.substring(extensionIndex);
        return normalized.resolveSibling(outputName);
    }

    /**
     * Matching ignores case, so .WEBM selects libopus, .avi selects pcm_s16le, and every other
     * extension, including .mp4 and .mkv, falls back to aac.
     */
    private static String audioCodecFor(Path output) {
        String fileName = output.getFileName().toString().toLowerCase(Locale.ROOT);
        if (fileName.endsWith(".webm")) {
            return "libopus";
        }
        if (fileName.endsWith(".avi")) {
            return "pcm_s16le";
        }
        return "aac";
    }

    /**
     * Formats with six decimals in Locale.ROOT so the decimal separator is always a dot, then
     * strips trailing zeros and a bare dot: 1.5 gives "1.500000" and then "1.5", and 2.0 gives
     * "2". Values that round to zero, such as 1e-7, end as "0".
     */
    private static String number(double value) {
        if (value == 0.0d) {
            return "0";
        }
        String text = String.format(Locale.ROOT, "%.6f", value);
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == '0') {
            end--;
        }
        if (end > 0 && text.charAt(end - 1) == '.') {
            end--;
        }
        return text.substring(0, end);
    }
}
