// Stand-in for the host platform's bill conversion (BOTP push): each selected source bill gives a
// new target bill with the values of the fields of the same name (head and entries of the same
// name), its source bill id and type (sourcebillid, sourcebilltype) and a head link row when the
// target has them. The push fails when a source bill or the target entity does not exist.
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.EntryProp;
import standin.Metadata;
import standin.Orm;
import standin.Recorder;

public final class ConvertServiceHelper {

    private ConvertServiceHelper() {
    }

    public static ConvertOperationResult push(PushArgs args) {
        Recorder.record("push " + args.getSourceEntityNumber() + " to " + args.getTargetEntityNumber() + " by rule " + args.getRuleId());
        ConvertOperationResult result = new ConvertOperationResult();
        if (!Metadata.exists(args.getTargetEntityNumber())) {
            result.setSuccess(false);
            result.setMessage("No target entity " + args.getTargetEntityNumber());
            return result;
        }
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject source = Orm.loadById(Metadata.get(args.getSourceEntityNumber()), row.getPrimaryKeyValue());
            if (source == null) {
                result.setSuccess(false);
                result.setMessage("No " + args.getSourceEntityNumber() + " " + row.getPrimaryKeyValue());
                return result;
            }
            DynamicObject target = new DynamicObject(Metadata.get(args.getTargetEntityNumber()));
            copy(source, target);
            if (target.containsProperty("sourcebillid")) {
                target.set("sourcebillid", source.getPkValue());
            }
            if (target.containsProperty("sourcebilltype")) {
                target.set("sourcebilltype", args.getSourceEntityNumber());
            }
            if (target.containsProperty("billhead_lk")) {
                DynamicObject link = target.getDynamicObjectCollection("billhead_lk").addNew();
                link.set("billhead_lk_stableid", EntityMetadataCache.loadTableDefine(args.getSourceEntityNumber(),
                        args.getSourceEntityNumber()).getTableId());
                link.set("billhead_lk_sbillid", source.getPkValue());
                link.set("billhead_lk_sid", source.getPkValue());
            }
            result.getTargets().add(target);
        }
        return result;
    }

    private static void copy(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : target.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (property == target.getDynamicObjectType().getPrimaryKey() || !source.containsProperty(name)) {
                continue;
            }
            if (property instanceof EntryProp) {
                for (DynamicObject sourceRow : source.getDynamicObjectCollection(name)) {
                    copy(sourceRow, target.getDynamicObjectCollection(name).addNew());
                }
            } else {
                target.set(name, source.get(name));
            }
        }
    }
}
