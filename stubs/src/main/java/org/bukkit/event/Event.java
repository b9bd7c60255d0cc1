// Stand-in for Paper's API: an event handed to listeners. Every stand-in event can be cancelled;
// in Paper only those that implement Cancellable can.
package org.bukkit.event;

public abstract class Event {
    public enum Result { DENY, DEFAULT, ALLOW }

    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    public String getEventName() { return getClass().getSimpleName(); }
}
