/*
 * Sets gain, mute and both fade lengths of an audio clip, keeping its ID, asset, timing and
 * enabled flag; any other clip type throws.
 */
package dev.david629.flashbackactorreplay.timeline;

import java.util.Objects;
import java.util.UUID;

public record UpdateAudioPropertiesCommand(
        UUID clipId, double gain, boolean muted, long fadeInTicks, long fadeOutTicks)
        implements TimelineCommand {
    public UpdateAudioPropertiesCommand {
        Objects.requireNonNull(clipId, "clipId");
    }

    @Override
    public TimelineDocument apply(TimelineDocument document) {
        TimelineClip clip = document.requireClip(clipId);
        if (!(clip instanceof AudioClip audio)) {
            throw new TimelineEditException("Selected clip is not audio");
        }
        // These values are checked only by the AudioClip constructor, so a bad gain or fade fails
        // when the command is applied, not when it is built.
        return document.replace(
                new AudioClip(
                        audio.clipId(),
                        audio.audioId(),
                        audio.startTick(),
                        audio.endTickExclusive(),
                        audio.sourceStartTick(),
                        gain,
                        muted,
                        audio.enabled(),
                        fadeInTicks,
                        fadeOutTicks));
    }
}
