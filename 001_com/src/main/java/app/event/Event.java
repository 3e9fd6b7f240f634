package app.event;

import app.common.Preconditions;

/**
 * The {@code Event} class wraps a payload together with the subscriber type it is meant for.
 */
public class Event {

  private final Object payload;
  /**
   * Raw Class, so any type is accepted and nothing ties it to the payload's runtime class.
   */
  private final Class eventType;

  /**
   * @param type    the expected subscriber type with which to associate this event.
   * @param payload the object to wrap as an event.
   */
  public Event(Class type, Object payload) {
    this.eventType = Preconditions.checkNotNull(type);
    this.payload = Preconditions.checkNotNull(payload);
  }

  public Object getPayload() {
    return payload;
  }

  /**
   * The expected EventSubscriber type for this event type.
   */
  public Class getEventType() {
    return eventType;
  }

  @Override
  public String toString() {
    // The type prints as "class a.b.C" or "interface a.b.C"; the payload uses its own toString.
    return String.format("Event{type: %s, payload: %s}", eventType, payload);
  }

}
