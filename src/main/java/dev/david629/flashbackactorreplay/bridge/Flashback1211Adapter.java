/*
 * Connects the mod to one Flashback release through reflection. initialize checks the installed
 * version, resolves every playback, editor and skin member once, and sets status. After that, each
 * call does nothing or returns a fallback unless status is AVAILABLE. The replay server is cached
 * in lastServer, which tick refreshes and server() fills lazily. Each replacement clears tracked
 * seeks, bumps the generation and builds a new identity. Failed reads or calls go through
 * reportRuntimeFailure, which marks runtime health degraded and logs while leaving status
 * unchanged. A job registered through exportStarted drives partialTick until Flashback stops
 * reporting an export.
 */
package dev.david629.flashbackactorreplay.bridge;

import com.mojang.authlib.GameProfile;

import dev.david629.flashbackactorreplay.FlashbackActorReplay;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_8685;

/**
 * The only component permitted to touch direct Flashback 0.39.5 playback APIs.
 * Required hooks are reflected once during initialization; all calls fail closed.
 */
public final class Flashback1211Adapter implements FlashbackBridge {
    /** The Flashback release this reflective adapter is verified against. */
    public static final String SUPPORTED_VERSION = "0.39.5";

    /**
     * Set only by initialize. Most calls check it directly, or indirectly through server(), before
     * they touch a reflected member.
     */
    private CompatibilityStatus status = CompatibilityStatus.UNINITIALIZED;
    private String diagnostic = "Not initialized";
    /**
     * Degradation is sticky. reportRuntimeFailure sets it, and nothing in this class sets it back
     * to HEALTHY.
     */
    private BridgeRuntimeHealth runtimeHealth = BridgeRuntimeHealth.HEALTHY;
    private String runtimeDiagnostic = "No runtime failures";
    /**
     * Keeps this value when the flashback mod container is absent.
     */
    private String installedVersion = "missing";
    /**
     * getReplayServer, isInReplay and isExporting are static on the Flashback class and are
     * invoked with a null receiver. The rest are instance members of the replay server or the
     * editor state.
     */
    private Method getReplayServer, isInReplay, isExporting, getReplayTick, getPartialReplayTick, getTotalReplayTicks, goToReplayTick, setDesiredTickRate, getDesiredTickRate, getEditorState;
    private Field replayPaused, usedByPaths, skinOverride, skinOverrideFromFile;
    private Method filePlayerSkinGetSkin;
    /**
     * Last server passed to observeReplayServer. It is compared by reference to detect a
     * replacement.
     */
    private Object lastServer;
    /**
     * Incremented once for each change to a non-null server, so it counts server instances, not
     * calls.
     */
    private long replayServerGeneration;
    private ReplayServerIdentity replayServerIdentity;
    /**
     * Set by exportStarted. While it is non-null, partialTick reads this job's frame clock instead
     * of the server's.
     */
    private Object activeExportJob;

    @Override
    public String supportedFlashbackVersion() {
        return SUPPORTED_VERSION;
    }

    @Override
    public String installedFlashbackVersion() {
        return installedVersion;
    }

    @Override
    public CompatibilityStatus status() {
        return status;
    }

    @Override
    public String diagnostic() {
        return diagnostic;
    }

    @Override
    public BridgeRuntimeHealth runtimeHealth() {
        return runtimeHealth;
    }

    @Override
    public String runtimeDiagnostic() {
        return runtimeDiagnostic;
    }

    @Override
    public void initialize() {
        // VERIFYING is what callers see while lookups run. Every path below, including both
        // catches, overwrites it.
        status = CompatibilityStatus.VERIFYING;
        try {
            var container = FabricLoader.getInstance().getModContainer("flashback");
            if (container.isEmpty()) {
                status = CompatibilityStatus.INITIALIZATION_FAILED;
                diagnostic = "Required mod flashback is not installed";
                return;
            }
            installedVersion = container.get().getMetadata().getVersion().getFriendlyString();
            // The friendly version must match exactly. Any other release, newer or older, is
            // refused before any class lookup.
            if (!SUPPORTED_VERSION.equals(installedVersion)) {
                status = CompatibilityStatus.UNSUPPORTED_VERSION;
                diagnostic = "Audited adapter requires Flashback 0.39.5, found " + installedVersion;
                return;
            }

            // The first lookup that fails sends control to the MISSING_REQUIRED_HOOK catch.
            // Members resolved before it stay assigned, but status then keeps every gated call
            // away from them.
            var flashback = Class.forName("com.moulberry.flashback.Flashback");
            var replayServer = Class.forName("com.moulberry.flashback.playback.ReplayServer");
            var editorState = Class.forName("com.moulberry.flashback.state.EditorState");
            getReplayServer = flashback.getMethod("getReplayServer");
            isInReplay = flashback.getMethod("isInReplay");
            isExporting = flashback.getMethod("isExporting");
            getReplayTick = replayServer.getMethod("getReplayTick");
            getPartialReplayTick = replayServer.getMethod("getPartialReplayTick");
            getTotalReplayTicks = replayServer.getMethod("getTotalReplayTicks");
            goToReplayTick = replayServer.getMethod("goToReplayTick", int.class);
            setDesiredTickRate = replayServer.getMethod("setDesiredTickRate", float.class, boolean.class);
            getDesiredTickRate = replayServer.getMethod("getDesiredTickRate", boolean.class);
            getEditorState = replayServer.getMethod("getEditorState");
            replayPaused = replayServer.getField("replayPaused");
            usedByPaths = editorState.getField("usedByPaths");
            skinOverride = editorState.getField("skinOverride");
            skinOverrideFromFile = editorState.getField("skinOverrideFromFile");
            filePlayerSkinGetSkin = Class.forName("com.moulberry.flashback.FilePlayerSkin").getMethod("getSkin");
            // AVAILABLE is reached only after every lookup above has succeeded.
            status = CompatibilityStatus.AVAILABLE;
            diagnostic = "Flashback 0.39.5 public playback bridge verified";
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException exception) {
            status = CompatibilityStatus.MISSING_REQUIRED_HOOK;
            diagnostic = exception.toString();
        } catch (Throwable throwable) {
            status = CompatibilityStatus.INITIALIZATION_FAILED;
            diagnostic = throwable.toString();
        }
    }

    @Override
    public void tick(class_310 client) {
        // Polling the server every tick is how a closed or replaced replay is noticed. The export
        // job is also dropped once Flashback stops reporting an export, so a missed exportFinished
        // cannot leave partialTick on a stale job.
        if (status != CompatibilityStatus.AVAILABLE) return;
        try {
            Object currentServer = getReplayServer.invoke(null);
            observeReplayServer(currentServer);
            if (activeExportJob != null && !Boolean.TRUE.equals(isExporting.invoke(null))) {
                activeExportJob = null;
            }
        } catch (Throwable throwable) {
            reportRuntimeFailure("Flashback bridge tick failed", throwable);
        }
    }

    @Override
    public Optional<ReplayServerIdentity> replayServerIdentity() {
        return status == CompatibilityStatus.AVAILABLE ? Optional.ofNullable(replayServerIdentity)
                : Optional.empty();
    }

    @Override
    public long replayServerGeneration() {
        return replayServerGeneration;
    }

    @Override
    public boolean isReplayOpen() {
        if (status != CompatibilityStatus.AVAILABLE) return false;
        try {
            // Needs both Flashback's in-replay flag and a server. The call to server() may fetch
            // and cache the server as a side effect.
            return Boolean.TRUE.equals(isInReplay.invoke(null)) && server() != null;
        } catch (Throwable throwable) {
            reportRuntimeFailure("Unable to read replay state", throwable);
            return false;
        }
    }

    @Override
    public int currentTick() {
        return invokeInt(getReplayTick, 0);
    }

    @Override
    public double partialTick() {
        // While an official export runs, its own frame clock drives the partial tick.
        var exportJob = activeExportJob;
        if (exportJob != null) {
            try {
                var current = exportJob.getClass().getMethod("getCurrentTickDouble");
                var settingsMethod = exportJob.getClass().getMethod("getSettings");
                var settings = settingsMethod.invoke(exportJob);
                var startTick = settings.getClass().getMethod("startTick");
                // The job counts ticks from its start tick. For example, 37.5 with startTick 200
                // gives 237.5.
                return absoluteExportTick(((Number) current.invoke(exportJob)).doubleValue(),
                        ((Number) startTick.invoke(settings)).intValue());
            } catch (Throwable throwable) {
                reportRuntimeFailure("Unable to read official export frame clock", throwable);
                // On any failure the whole replay tick is used, which drops the fractional part.
                return currentTick();
            }
        }
        Object server = server();
        if (server != null && getPartialReplayTick != null) {
            try {
                return ((Number) getPartialReplayTick.invoke(server)).doubleValue();
            } catch (Throwable throwable) {
                reportRuntimeFailure("Unable to read partial replay tick", throwable);
                return currentTick();
            }
        }
        return currentTick();
    }

    @Override
    public int totalTicks() {
        return invokeInt(getTotalReplayTicks, 0);
    }

    @Override
    public boolean isPaused() {
        Object server = server();
        // With no server or no field, the replay is treated as paused.
        if (server == null || replayPaused == null) return true;
        try { return replayPaused.getBoolean(server); } catch (Throwable throwable) {
            reportRuntimeFailure("Unable to read pause state", throwable);
            return true;
        }
    }

    @Override
    public void pause() {
        setPaused(true);
    }

    @Override
    public void resume() {
        setPaused(false);
    }

    @Override
    public void seek(int tick) {
        Object server = server();
        if (server == null || goToReplayTick == null) return;
        OfficialSeekCompletion.clear(server);
        // The target is clamped to [0, totalTicks()]. For example, -5 becomes 0, and 5000 with
        // 3000 total ticks becomes 3000.
        try { goToReplayTick.invoke(server, Math.max(0, Math.min(totalTicks(), tick))); }
        catch (Throwable throwable) { reportRuntimeFailure("Replay seek failed", throwable); }
    }

    @Override
    public long requestTrackedSeek(int tick) {
        Object server = server();
        if (server == null || goToReplayTick == null) return OfficialSeekCompletion.NO_REQUEST;
        int target = Math.max(0, Math.min(totalTicks(), tick));
        // runtimeHealth can become degraded after an optional tick hook, while the required seek API remains usable.
        if (status != CompatibilityStatus.AVAILABLE) return OfficialSeekCompletion.NO_REQUEST;
        // The request is opened before the seek call and armed only after the call returns
        // normally. If the call throws, the request is cancelled and NO_REQUEST is returned, so a
        // caller never holds a request id for a seek that did not run.
        long request = OfficialSeekCompletion.begin(server, target);
        try {
            goToReplayTick.invoke(server, target);
            OfficialSeekCompletion.arm(server, request);
            return request;
        } catch (Throwable throwable) {
            OfficialSeekCompletion.cancel(server, request);
            // Do not degrade capability health here: the required playback boundary remains verified.
            reportRuntimeFailure("Tracked replay seek failed", throwable);
            return OfficialSeekCompletion.NO_REQUEST;
        }
    }

    @Override
    public boolean consumeTrackedSeekCompletion(long requestId) {
        Object server = server();
        // With no server, completion is reported as false instead of consulting
        // OfficialSeekCompletion.
        return server != null && OfficialSeekCompletion.consume(server, requestId);
    }

    @Override
    public void cancelTrackedSeek(long requestId) {
        // Uses lastServer directly rather than server(), so cancelling never triggers a server
        // lookup.
        OfficialSeekCompletion.cancel(lastServer, requestId);
    }

    @Override
    public void setPlaybackSpeed(float ticksPerSecond) {
        Object server = server();
        if (server == null || setDesiredTickRate == null) return;
        // The speed is clamped to 0.05-400 ticks per second, so 1000 becomes 400. The boolean
        // argument is passed to Flashback as is.
        try { setDesiredTickRate.invoke(server, Math.max(0.05F, Math.min(400F, ticksPerSecond)), true); }
        catch (Throwable throwable) { reportRuntimeFailure("Replay speed change failed", throwable); }
    }

    @Override
    public float playbackSpeed() {
        Object server = server();
        if (server == null || getDesiredTickRate == null) return 20F;
        try {
            float rate = ((Number) getDesiredTickRate.invoke(server, true)).floatValue();
            // A non-finite reading falls back to 20, the same value returned when no server is
            // available.
            return Float.isFinite(rate) ? Math.max(0.05F, Math.min(400F, rate)) : 20F;
        } catch (Throwable throwable) {
            reportRuntimeFailure("Unable to read replay speed", throwable);
            return 20F;
        }
    }

    @Override
    public Optional<Path> activeReplayPath() {
        // A captured path is used only while it still names a regular file. Otherwise the first
        // existing regular file in the editor state's usedByPaths is taken, after each entry is
        // turned into an absolute, normalized path via String.valueOf.
        Optional<Path> captured = OfficialReplayPathCapture.current()
                .filter(Files::isRegularFile);
        if (captured.isPresent()) return captured;

        Object server = server();
        if (server == null || getEditorState == null || usedByPaths == null) return Optional.empty();
        try {
            Object state = getEditorState.invoke(server);
            Object paths = usedByPaths.get(state);
            // A value that is not a Collection gives an empty result without being reported as a
            // failure.
            if (paths instanceof Collection<?> collection) {
                return collection.stream().map(String::valueOf).map(Path::of)
                        .map(Path::toAbsolutePath).map(Path::normalize)
                        .filter(Files::isRegularFile).findFirst();
            }
        } catch (Throwable throwable) {
            reportRuntimeFailure("Unable to identify active replay", throwable);
        }
        return Optional.empty();
    }

    @Override
    public boolean isEditorVisible() {
        return isReplayOpen();
    }

    @Override
    public Supplier<class_8685> officialActorSkin(UUID actorId, String profileName) {
        // The fallback skin supplier is built once per returned supplier, from a profile made of
        // the actor id and name.
        GameProfile stableProfile = new GameProfile(actorId, profileName);
        Supplier<class_8685> fallback = class_310.method_1551()
                .method_1582().method_52858(stableProfile);
        return new Supplier<>() {
            private GameProfile cachedOverride;
            private Supplier<class_8685> cachedOverrideSkin;
            private boolean overrideFailureLogged;

            @Override
            @SuppressWarnings("unchecked")
            public class_8685 get() {
                Object server = server();
                // Checked on every get, so the supplier moves between official overrides and the
                // fallback as servers come and go.
                if (status != CompatibilityStatus.AVAILABLE || server == null) return fallback.get();
                try {
                    Object state = getEditorState.invoke(server);
                    if (state == null) return fallback.get();
                    // A skin loaded from a file for this actor takes precedence over a profile
                    // override.
                    Object fileSkin = ((Map<Object, Object>) skinOverrideFromFile.get(state)).get(actorId);
                    if (fileSkin != null) return (class_8685) filePlayerSkinGetSkin.invoke(fileSkin);

                    GameProfile override = ((Map<UUID, GameProfile>) skinOverride.get(state)).get(actorId);
                    if (override == null) return fallback.get();
                    // Compared by reference. A new override object, even one with equal contents,
                    // rebuilds the cached skin supplier, while the same object reuses it.
                    if (override != cachedOverride) {
                        cachedOverride = override;
                        cachedOverrideSkin = class_310.method_1551().method_1582().method_52858(override);
                    }
                    return cachedOverrideSkin.get();
                } catch (Throwable throwable) {
                    // Only the first failure of each supplier is logged, so repeated calls do not
                    // flood the log. Every failure still returns the fallback.
                    if (!overrideFailureLogged) {
                        overrideFailureLogged = true;
                        FlashbackActorReplay.LOGGER.warn("Unable to resolve an official Flashback skin override; using the actor profile skin", throwable);
                    }
                    return fallback.get();
                }
            }
        };
    }

    @Override
    public boolean isExporting() {
        if (status != CompatibilityStatus.AVAILABLE || isExporting == null) return false;
        try { return Boolean.TRUE.equals(isExporting.invoke(null)); }
        catch (Throwable throwable) {
            reportRuntimeFailure("Unable to read export state", throwable);
            return false;
        }
    }

    @Override
    public Optional<Path> exportedOutput(Object officialExportJob) {
        if (officialExportJob == null || status != CompatibilityStatus.AVAILABLE) return Optional.empty();
        try {
            var settingsMethod = officialExportJob.getClass().getMethod("getSettings");
            var settings = settingsMethod.invoke(officialExportJob);
            var output = settings.getClass().getMethod("output");
            var value = output.invoke(settings);
            // A result that is not a Path gives empty. A Path is returned absolute and normalized.
            return value instanceof Path path ? Optional.of(path.toAbsolutePath().normalize()) : Optional.empty();
        } catch (Throwable throwable) {
            reportRuntimeFailure("Unable to read official export output", throwable);
            return Optional.empty();
        }
    }

    @Override
    public boolean exportedOutputIncludesAudio(Object officialExportJob) {
        if (officialExportJob == null || status != CompatibilityStatus.AVAILABLE) return false;
        try {
            var settingsMethod = officialExportJob.getClass().getMethod("getSettings");
            var settings = settingsMethod.invoke(officialExportJob);
            var recordAudio = settings.getClass().getMethod("recordAudio");
            return Boolean.TRUE.equals(recordAudio.invoke(settings));
        } catch (Throwable throwable) {
            // The failure is written to diagnostic rather than passed to reportRuntimeFailure, so
            // runtime health does not change here.
            diagnostic = "Unable to read official export audio setting: " + throwable;
            return false;
        }
    }

    @Override
    public int exportStartTick(Object officialExportJob) {
        if (officialExportJob == null || status != CompatibilityStatus.AVAILABLE) return 0;
        try {
            var settings = officialExportJob.getClass().getMethod("getSettings").invoke(officialExportJob);
            return ((Number) settings.getClass().getMethod("startTick").invoke(settings)).intValue();
        } catch (Throwable throwable) {
            reportRuntimeFailure("Unable to read official export start tick", throwable);
            return 0;
        }
    }

    @Override
    public void exportStarted(Object officialExportJob) {
        // Registration is ignored unless the bridge has been verified.
        if (status == CompatibilityStatus.AVAILABLE) activeExportJob = officialExportJob;
    }

    @Override
    public void exportFinished(Object officialExportJob) {
        // Clears the job only when the same object finishes. A different job leaves the active one
        // in place.
        if (activeExportJob == officialExportJob) activeExportJob = null;
    }

    /**
     * Converts an official export tick, counted from the job's start tick, into an absolute
     * replay tick.
     */
    public static double absoluteExportTick(double relativeExportTick, int startTick) {
        if (!Double.isFinite(relativeExportTick)) throw new IllegalArgumentException("export tick is not finite");
        // The result never drops below 0. For example, relative 2.5 from start 10 is 12.5, and
        // relative -15 from start 10 is 0.
        return Math.max(0D, startTick + relativeExportTick);
    }

    @Override
    public Optional<class_638> replayWorld() {
        if (!isReplayOpen()) return Optional.empty();
        return Optional.ofNullable(class_310.method_1551().field_1687);
    }

    @Override
    public void reportRuntimeFailure(String reason, Throwable cause) {
        String next = cause == null ? reason : reason + ": " + cause;
        // Logs only when the health or the message changes, so the same failure repeated logs
        // once.
        boolean changed = runtimeHealth != BridgeRuntimeHealth.DEGRADED || !next.equals(runtimeDiagnostic);
        runtimeHealth = BridgeRuntimeHealth.DEGRADED;
        runtimeDiagnostic = next;
        if (changed) {
            FlashbackActorReplay.LOGGER.warn("[Flashback Actor Replay/Bridge] runtimeHealth=DEGRADED reason={}; capabilityStatus={} remains unchanged",
                    runtimeDiagnostic, status);
        }
    }

    @Override
    public void reportOptionalHookFailure(String hookName) {
        // A null cause keeps the diagnostic text to the reason alone.
        reportRuntimeFailure("Optional Flashback hook did not execute: " + hookName, null);
    }

    @Override
    public void close() {
        // The generation is not reset, so the next server observed still gets a larger number.
        OfficialSeekCompletion.clear(lastServer);
        lastServer = null;
        replayServerIdentity = null;
        activeExportJob = null;
        OfficialReplayPathCapture.clear();
    }

    private Object server() {
        // Returns the cached server without asking Flashback again. Only when none is cached does
        // it query and record the result through observeReplayServer.
        if (status != CompatibilityStatus.AVAILABLE) return null;
        if (lastServer != null) return lastServer;
        try {
            observeReplayServer(getReplayServer.invoke(null));
            return lastServer;
        } catch (Throwable throwable) { reportRuntimeFailure("Unable to acquire replay server", throwable); return null; }
    }

    private void observeReplayServer(Object currentServer) {
        Object previousServer = lastServer;
        // Compared by reference, so a repeated null or the same server changes nothing.
        if (previousServer == currentServer) return;
        // Any server replacement invalidates all in-flight tracked seeks of the previous server.
        OfficialSeekCompletion.clear(previousServer);
        lastServer = currentServer;
        if (currentServer == null) {
            replayServerIdentity = null;
            // A closed replay server drops the captured replay path.
            if (previousServer != null) OfficialReplayPathCapture.clear();
            return;
        }
        // Each identity pairs a fresh generation with the server's identity hash. The generation
        // keeps identities distinct even if a hash repeats.
        replayServerIdentity = new ReplayServerIdentity(++replayServerGeneration,
                System.identityHashCode(currentServer));
    }

    private int invokeInt(Method method, int fallback) {
        Object server = server();
        if (server == null || method == null) return fallback;
        // A null or non-Number result ends in the catch and returns the fallback.
        try { return ((Number) method.invoke(server)).intValue(); }
        catch (Throwable throwable) { reportRuntimeFailure("Unable to read replay clock", throwable); return fallback; }
    }

    private void setPaused(boolean paused) {
        Object server = server();
        if (server == null || replayPaused == null) return;
        // Writes the public replayPaused field directly; there is no setter call.
        try { replayPaused.setBoolean(server, paused); }
        catch (Throwable throwable) { reportRuntimeFailure("Unable to change pause state", throwable); }
    }

}
