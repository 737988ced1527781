/*
 * Lets subclasses supply the time value that renderers read.
 */
package valrarix._engine20;

/**
 * A clock that renderers read for animation.
 */
public abstract class TimeSource {
	protected abstract long currentTime();
}
