// Stand-in for the host platform's BOTP push result: the report per source bill and the target
// bills made, handed out after their references are filled by the given provider.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {

    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public boolean isSuccess() {
        for (SourceBillReport report : billReports) {
            if (!report.isSuccess()) {
                return false;
            }
        }
        return true;
    }

    public String getMessage() {
        return isSuccess() ? "" : "下推失败：";
    }

    public List<DynamicObject> loadTargetDataObjects(RefrencedataProvider provider, MainEntityType targetType) {
        provider.fillReferenceData(targets.toArray(), targetType);
        return new ArrayList<>(targets);
    }

    /** Stand-in: the target bills made by the push. */
    public List<DynamicObject> getTargets() {
        return targets;
    }

    /** The loader of the targets' referenced data (BusinessDataReader::loadRefence). */
    public interface RefrencedataProvider {
        void fillReferenceData(Object[] dataEntities, IDataEntityType type);
    }
}
