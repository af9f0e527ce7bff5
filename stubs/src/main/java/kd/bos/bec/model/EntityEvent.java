// Stand-in for the host platform's business-event centre: an event about rows of an entity,
// named by their primary keys.
package kd.bos.bec.model;

import java.util.List;

public class EntityEvent extends KDBizEvent {

    private final String entityNumber;
    private final List<String> businesskeys;

    public EntityEvent(Long eventId, String entityNumber, List<String> businesskeys) {
        super(eventId);
        this.entityNumber = entityNumber;
        this.businesskeys = businesskeys;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }

    @Override
    public String toString() {
        return "EntityEvent " + getEventId() + " " + entityNumber + " " + businesskeys;
    }
}
