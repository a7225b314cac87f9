package io.zalvario.rainbowgum;

import java.time.Instant;

/**
 * One log event, as handed to outputs.
 */
public record LogEvent(Instant timestamp, String loggerName, System.Logger.Level level, String message) {
}
