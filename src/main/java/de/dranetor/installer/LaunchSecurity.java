/*
 * Turns a free-form string of JVM options into a list of tokens and strips variables from a
 * process environment that the JVM or the Java launchers read on their own. Heap size options -Xmx
 * and -Xms are dropped without notice. Every other token must fully match one of a fixed set of
 * patterns, and the first token that does not makes the whole call throw.
 */
package de.dranetor.installer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Prueft JVM-Startargumente gegen eine Positivliste und entfernt Java-Optionen aus der Umgebung. */
final class LaunchSecurity {

    private LaunchSecurity() {
    }

    static List<String> arguments(String raw) {
        List<String> out = new ArrayList<String>();
        // A null or blank input splits into a single empty token, which is skipped, so the result
        // is an empty list.
        for (String part : (raw == null ? "" : raw).trim().split("\\s+")) {
            // -Xmx/-Xms werden stillschweigend verworfen
            if (part.isEmpty() || part.matches("-Xm[xs][0-9]+[kKmMgG]?")) continue;
            // String.matches has to cover the whole token, so "-XX:MaxGCPauseMillis=200" passes
            // but "=200ms" and "-Dkey=value" fail.
            boolean allowed =
                    part.matches("-Xss[0-9]+[kKmMgG]?")
                            || part.matches("-Xmn[0-9]+[kKmMgG]?")
                            || part.matches("-X(int|mixed|batch)")
                            || part.matches("-XX:[+-](UseG1GC|UseSerialGC|UseParallelGC|UseParallelOldGC|UseConcMarkSweepGC|UseParNewGC|UseStringDeduplication|DisableExplicitGC|AlwaysPreTouch|ParallelRefProcEnabled|UseCompressedOops|UseCompressedClassPointers|UseLargePages|UseNUMA|TieredCompilation|UnlockExperimentalVMOptions)")
                            || part.matches("-XX:(G1NewSizePercent|G1MaxNewSizePercent|G1ReservePercent|MaxGCPauseMillis|G1HeapRegionSize|InitiatingHeapOccupancyPercent|G1MixedGCLiveThresholdPercent|G1MixedGCCountTarget|G1RSetUpdatingPauseTimePercent|SurvivorRatio|TargetSurvivorRatio|MaxTenuringThreshold|ParallelGCThreads|ConcGCThreads|TieredStopAtLevel|ReservedCodeCacheSize|InitialCodeCacheSize|MaxMetaspaceSize|MetaspaceSize|MinHeapFreeRatio|MaxHeapFreeRatio)=[0-9]+[kKmMgG]?")
                            || part.equals("-XX:+DisableAttachMechanism");
            // Throws on the first bad token, so callers never get a partial list.
            if (!allowed) throw new IllegalStateException(Lang.t("err.launch.options"));
            out.add(part);
        }
        return out;
    }

    static void cleanEnvironment(Map<String, String> environment) {
        // Iterates over a copy of the key set so that removing entries does not disturb the
        // iteration.
        for (String name : new ArrayList<String>(environment.keySet())) {
            if (name.equalsIgnoreCase("JAVA_TOOL_OPTIONS")
                    || name.equalsIgnoreCase("_JAVA_OPTIONS")
                    || name.equalsIgnoreCase("JDK_JAVA_OPTIONS")
                    || name.equalsIgnoreCase("CLASSPATH")
                    || name.equalsIgnoreCase("JAVA_OPTS"))
                environment.remove(name);
        }
    }
}
