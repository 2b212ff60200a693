/*
 * Keyed, time-based easing for UI values. Each to() call returns a value that moves toward its
 * target over a given duration. It also raises a shared flag while any value is still moving, and
 * consumeActive() reads and clears that flag. All state lives in one static, unsynchronized map.
 */
package de.dranetor.installer;

import java.util.HashMap;
import java.util.Map;

final class Anim {

    static final int CLICK = 140, HOVER = 180, HOVER_OUT = 90, TOGGLE = 200, PAGE = 220;
    static boolean reduced;

    private static final class Value {
        float from, to;
        long at;
    }

    private static final Map<String, Value> VALUES = new HashMap<>();
    private static boolean active;

    private Anim() {
    }

    static float out(float t) {
        t = clamp(t);
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    static float inOut(float t) {
        t = clamp(t);
        return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
    }

    static float clamp(float t) {
        return Math.max(0f, Math.min(1f, t));
    }

    /**
     * A key seen for the first time snaps straight to its target. A later change of target
     * restarts the ease from the current value, so reversing mid-way stays smooth.
     */
    static float to(String key, float target, int durationMs) {
        long now = System.currentTimeMillis();
        Value v = VALUES.get(key);
        if (v == null) {
            Value created = new Value();
            created.from = created.to = target;
            VALUES.put(key, created);
            return target;
        }
        float current = value(v, now, durationMs);
        if (v.to != target) {
            v.from = current;
            v.to = target;
            v.at = now;
        }
        if (current != v.to)
            active = true;
        return current;
    }

    /**
     * For example, 110 ms into a 220 ms ease from 0 to 1 gives t = 0.5, and inOut(0.5) = 0.5.
     */
    private static float value(Value v, long now, int durationMs) {
        if (reduced || durationMs <= 0)
            return v.to;
        float t = (float) (now - v.at) / durationMs;
        return t >= 1f ? v.to : v.from + (v.to - v.from) * inOut(t);
    }

    static float to(String key, boolean on, int durationMs) {
        return to(key, on ? 1f : 0f, durationMs);
    }

    /**
     * Reading clears the flag.
     */
    static boolean consumeActive() {
        boolean was = active;
        active = false;
        return was;
    }
}
