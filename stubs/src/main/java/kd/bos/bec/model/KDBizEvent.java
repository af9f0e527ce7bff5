// Stand-in for the host platform's business-event centre: a published event.
package kd.bos.bec.model;

public class KDBizEvent {

    private final Long eventId;

    public KDBizEvent(Long eventId) {
        this.eventId = eventId;
    }

    public Long getEventId() {
        return eventId;
    }
}
