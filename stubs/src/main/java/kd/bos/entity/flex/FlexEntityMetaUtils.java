// Stand-in for the host platform's flex metadata: the flex entity type of a basedata flex field,
// one text property "f<id>" per flex property it uses.
package kd.bos.entity.flex;

import java.util.List;

import kd.bos.entity.FlexEntityType;
import kd.bos.entity.property.TextProp;

public final class FlexEntityMetaUtils {

    private FlexEntityMetaUtils() {
    }

    public static FlexEntityType getBasedataPropFlexEntityType(String entityNumber, String fieldKey, int flexTypeId,
            List<Long> flexPropertyIds) {
        FlexEntityType type = new FlexEntityType(entityNumber + "." + fieldKey, flexTypeId);
        for (Long flexPropertyId : flexPropertyIds) {
            TextProp property = new TextProp();
            property.setName("f" + flexPropertyId);
            type.addProperty(property);
        }
        return type;
    }
}
