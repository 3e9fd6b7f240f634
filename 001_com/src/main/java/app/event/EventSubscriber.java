package app.event;

/**
 * The type an {@link Event} is meant for, registered through {@link EventRegistrar}.
 */
public interface EventSubscriber {
}
