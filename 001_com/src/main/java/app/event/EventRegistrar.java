/*
 * Declares one method that takes an event type, an executor and an EventSubscriber.
 */
package app.event;

import java.util.concurrent.Executor;

public interface EventRegistrar {
  void register(Class eventType, Executor executor, EventSubscriber listener);
}
