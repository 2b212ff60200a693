/*
 * Tracks one game launch from PREPARING through to ENDED or FAILED, measuring elapsed time with an
 * injectable nanosecond clock and building a localized status line. begin resets everything.
 * launched, waiting, ready and stopping move the state forward only from allowed states, and
 * finish ends the session from any state. Every method is synchronized, so callers on different
 * threads see consistent fields.
 */
package de.dranetor.installer;

import java.util.Locale;
import java.util.function.LongSupplier;

/** Kleine Zustandsmaschine fuer unseren Minecraft-Start. */
final class GameSession {
    enum State { IDLE, PREPARING, STARTING, WAITING, RUNNING, STOPPING, ENDED, FAILED }

    /**
     * Must return nanoseconds, since seconds() divides by 1,000,000,000.
     */
    private final LongSupplier clock;
    private State state = State.IDLE;
    private String minecraft = GameManager.MC;
    private long started;
    private long ended;
    private boolean launched;
    private boolean confirmed;
    private Integer exitCode;
    /**
     * Cache for text(). Every state change clears cachedText.
     */
    private String cachedText;
    private long cachedSecond = -1L;

    GameSession() {
        this(System::nanoTime);
    }

    GameSession(LongSupplier clock) {
        this.clock = clock;
    }

    synchronized void begin(String minecraft) {
        this.minecraft = minecraft;
        state = State.PREPARING;
        confirmed = false;
        launched = false;
        exitCode = null;
        ended = 0L;
        started = 0L;
        cachedText = null;
    }

    synchronized void launched() {
        if (!active()) {
            return;
        }
        // The start time is set only on the first call, so repeated calls, including those made
        // through ready(), keep it.
        if (!launched) {
            started = clock.getAsLong();
            launched = true;
        }
        // Only PREPARING advances; WAITING and RUNNING stay as they are.
        if (state == State.PREPARING) {
            state = State.STARTING;
        }
        cachedText = null;
    }

    /** Bestätigt den aktiven Lauf als gestartet, aber nicht während des Beendens. */
    synchronized boolean ready() {
        // Returns false when idle, finished or stopping. Otherwise it goes to RUNNING even
        // straight from PREPARING, recording the start time through launched().
        if (!active() || state == State.STOPPING) {
            return false;
        }
        launched();
        confirmed = true;
        state = State.RUNNING;
        cachedText = null;
        return true;
    }

    synchronized void waiting() {
        if (state == State.STARTING) {
            state = State.WAITING;
            cachedText = null;
        }
    }

    synchronized void stopping() {
        if (active()) {
            state = State.STOPPING;
            cachedText = null;
        }
    }

    synchronized void finish(Integer code, boolean expected) {
        // Does not check active(), so it also ends an IDLE session.
        ended = clock.getAsLong();
        exitCode = code;
        // && binds tighter than ||. The result is ENDED when the end was expected, or when the run
        // was confirmed and the code is 0. An unconfirmed run exiting 0 unexpectedly becomes
        // FAILED.
        state = expected || confirmed && code != null && code == 0
                ? State.ENDED : State.FAILED;
        cachedText = null;
    }

    synchronized boolean active() {
        return state == State.PREPARING || state == State.STARTING
                || state == State.WAITING || state == State.RUNNING
                || state == State.STOPPING;
    }

    synchronized State state() {
        return state;
    }

    synchronized String minecraft() {
        return minecraft;
    }

    synchronized Integer exitCode() {
        return exitCode;
    }

    synchronized long seconds() {
        // Uses the current time while active and the end time afterwards, truncated to whole
        // seconds and clamped at 0. For example, 125.7 s elapsed gives 125, which text() shows as
        // "2:05".
        return launched
                ? Math.max(0L, ((active() ? clock.getAsLong() : ended) - started) / 1_000_000_000L)
                : 0L;
    }

    synchronized String text() {
        long seconds = seconds();
        // Rebuilt when cleared or when the second changes, so a running timer updates once per
        // second.
        if (cachedText == null || seconds != cachedSecond) {
            cachedSecond = seconds;
            if (state == State.RUNNING) {
                String timer = String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
                cachedText = Lang.t("session.running", minecraft, timer);
            } else if ((state == State.FAILED || state == State.ENDED) && exitCode != null) {
                // Builds a key such as "session.failed.code" and appears only when an exit code is
                // known.
                cachedText = Lang.t("session." + state.name().toLowerCase(Locale.ROOT) + ".code",
                        minecraft, exitCode);
            } else {
                // Uses a key without the code, e.g. "session.waiting" or "session.ended".
                cachedText = Lang.t("session." + state.name().toLowerCase(Locale.ROOT), minecraft);
            }
        }
        return cachedText;
    }
}
