/*
 * Computes the operation rows a restructured order should get, taking the old manufacturing route
 * (sfc_manftech) and a new route and keeping only operations numbered at or above a restructure
 * operation number. It then writes those rows into a form model's endrestrucroute entry.
 * Operations from the two routes are matched by a key of operation number, parent, and operation
 * id, or the description when the id is 0. Old operations that the new route still contains come
 * first in old-route order, using the old row's values. New-route operations with no old match
 * follow in new-route order. setToEntryentity overwrites matching existing rows in place and
 * appends rows for the rest.
 */
package kd.bd.mpdm.business.splitandrestruct.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RestructurManftechRouteForEntryUtils {
    /**
     * 从原工艺路线和新工艺路线获取替换后的新工艺路线
     * @param srcManftech
     * @param newRoute
     * @param parestructuroprno
     * @return
     */
    public static LinkedHashMap<String, Map<String, Object>> genProcessEntry(DynamicObject srcManftech,
                                                                             DynamicObject newRoute, String parestructuroprno) {

        // Insertion order here fixes the order in which rows are later appended.
        LinkedHashMap<String, Map<String, Object>> linkedHashMap = new LinkedHashMap<>();
        DynamicObjectCollection processentrys = newRoute.getDynamicObjectCollection("processentry");
        // The cutoff, operationno and oprno must all be numeric strings, since Integer.parseInt
        // throws NumberFormatException otherwise.
        int parestructuroprnoNum = Integer.parseInt(parestructuroprno);

        // Starts as the keys of new-route operations at or above the cutoff and is consumed as old
        // rows match, so what remains afterwards are operations new to this route.
        Set<String> processInfos = new HashSet<>();
        for (DynamicObject processentry : processentrys) {
            String operationno = processentry.getString("operationno");
            int operationnoNum = Integer.parseInt(operationno);
            if (operationnoNum >= parestructuroprnoNum) {
                String key = genKey(processentry);
                processInfos.add(key);
            }
        }

        // With no old route, every qualifying new-route operation ends up as a new row.
        if (null != srcManftech) {
            DynamicObjectCollection oprentryentitys = srcManftech.
                    getDynamicObjectCollection("oprentryentity");
            for (DynamicObject oprentryentity : oprentryentitys) {
                String oprno = oprentryentity.getString("oprno");
                int operationnoNum = Integer.parseInt(oprentryentity.getString("oprno"));

                String oprstatus = oprentryentity.getString("oprstatus");
                boolean oprinvalid = oprentryentity.getBoolean("oprinvalid");

                String  key = oprno;
                String oprparent = oprentryentity.getString("oprparent");
                key = key + "-" + oprparent;
                Long oproperationId = oprentryentity.getLong("oproperation.id");
                // Example keys: oprno 0020, parent 0, operation id 123 give 0020-0-123; with
                // operation id 0 and description Drill they give 0020-0-Drill.
                if (Long.compare(oproperationId,0L) != 0) {
                    key = key + "-" + oproperationId;
                } else {
                    String operationdesc = oprentryentity.getString("oprdescription");
                    key = key + "-" + operationdesc;
                }

                // Old rows below the cutoff, with status F or G, or flagged invalid are skipped.
                // Their key is also removed from processInfos, so a same-key operation in the new
                // route is not added later. For example, with cutoff 30 an old oprno 20 is
                // removed.
                if (operationnoNum < parestructuroprnoNum || "F".equalsIgnoreCase(oprstatus)
                        || "G".equalsIgnoreCase(oprstatus) || oprinvalid) {
                    processInfos.remove(key);
                    continue;
                }

                // remove returns true only when the new route still has this key at or above the
                // cutoff, so a kept old operation carries over its old-route field values.
                if (processInfos.remove(key)) {
                    Map<String, Object> oprentryentityInfo = genOprentryentityInfo(oprentryentity);
                    linkedHashMap.put(key, oprentryentityInfo);
                }
            }
        }

        // 处理新增的工序
        if (!processInfos.isEmpty()) {
            // contains is used rather than remove, so a key repeated in the new route is written
            // twice; the later values win while the first insertion position is kept.
            for (DynamicObject processentry : processentrys) {
                String key = genKey(processentry);
                if (processInfos.contains(key)) {
                    Map<String, Object> oprentryentityInfo = genOprentryentityInfoByRoute(processentry);
                    linkedHashMap.put(key, oprentryentityInfo);
                }

            }
        }

        return linkedHashMap;
    }

    /**
     * Maps new-route field names onto the target fields. It uses the same fixed source type C,
     * sequence type A and localized sequence name as genOprentryentityInfo.
     */
    private static Map<String, Object> genOprentryentityInfoByRoute(DynamicObject processentry) {
        Map<String, Object> oprentryentityInfo = new HashMap<>(20);
        oprentryentityInfo.put("toroutesourcetype", "C");
        oprentryentityInfo.put("tooprparent", processentry.get("parent"));
        oprentryentityInfo.put("toprocessseqtype", "A");
        oprentryentityInfo.put("tooprno", processentry.get("operationno"));
        oprentryentityInfo.put("tooproperation", processentry.get("operation"));
        oprentryentityInfo.put("toprocessseqname",
                ResManager.loadKDString("主序列", "OrderRestructureUtils_1", "bd-mpdm-business"));
        oprentryentityInfo.put("tooprdescription", processentry.get("operationdesc"));
        oprentryentityInfo.put("tooprnoutil", processentry.get("operationunit"));
        oprentryentityInfo.put("toprocessorg", processentry.get("productionorg"));
        oprentryentityInfo.put("tooprworkcenter", processentry.get("workcenter"));
        oprentryentityInfo.put("tooprworkshop", processentry.get("productionworkshop"));
        oprentryentityInfo.put("tomachiningtype", processentry.get("machiningtype"));
        oprentryentityInfo.put("tooprctrlstrategy", processentry.get("oprctrlstrategy"));
        oprentryentityInfo.put("toinspectiontype", processentry.get("checktype"));
        return oprentryentityInfo;
    }

    /**
     * Key format must stay identical to the old-route key in genProcessEntry and to
     * genKeyByToentryentity, or matches silently fail.
     */
    private static String genKey(DynamicObject processentry) {
        String key = processentry.getString("operationno");
        String parent = processentry.getString("parent");
        key = key + "-" + parent;
        Long operationId = processentry.getLong("operation.id");
        if (Long.compare(operationId, 0L) != 0) {
            key = key + "-" + operationId;
        } else {
            String operationdesc = processentry.getString("operationdesc");
            key = key + "-" + operationdesc;
        }
        return key;
    }

    /**
     * Produces the same target-field map as genOprentryentityInfoByRoute but reads the old route's
     * field names.
     */
    private static Map<String, Object> genOprentryentityInfo(DynamicObject oprentryentity) {
        Map<String, Object> oprentryentityInfo = new HashMap<>(20);
        oprentryentityInfo.put("toroutesourcetype", "C");
        oprentryentityInfo.put("tooprparent", oprentryentity.get("oprparent"));
        oprentryentityInfo.put("toprocessseqtype", "A");
        oprentryentityInfo.put("tooprno", oprentryentity.get("oprno"));
        oprentryentityInfo.put("tooproperation", oprentryentity.get("oproperation"));
        oprentryentityInfo.put("toprocessseqname",
                ResManager.loadKDString("主序列", "OrderRestructureUtils_1", "bd-mpdm-business"));
        oprentryentityInfo.put("tooprdescription", oprentryentity.get("oprdescription"));
        oprentryentityInfo.put("tooprnoutil", oprentryentity.get("oprunit"));
        oprentryentityInfo.put("toprocessorg", oprentryentity.get("oprorg"));
        oprentryentityInfo.put("tooprworkcenter", oprentryentity.get("oprworkcenter"));
        oprentryentityInfo.put("tooprworkshop", oprentryentity.get("oprworkshop"));
        oprentryentityInfo.put("tomachiningtype", oprentryentity.get("machiningtype"));
        oprentryentityInfo.put("tooprctrlstrategy", oprentryentity.get("oprctrlstrategy"));
        oprentryentityInfo.put("toinspectiontype", oprentryentity.get("inspectiontype"));
        return oprentryentityInfo;
    }

    /**
     * Finds the manufacturing route whose mftentryseq.id equals the given order entry id.
     */
    public static DynamicObject getManftechByOrderEntryId(Long orderEntryId) {
        return BusinessDataServiceHelper.loadSingle("sfc_manftech",
                new QFilter("mftentryseq.id", "=", orderEntryId).toArray());
    }

    /**
     * 设置结构重组完成后的工艺路线分录
     *
     * @param model
     * @param srcManftech
     * @param newRoute
     * @param parestructuroprno
     * @param rowIndex
     */
    public static void setToEntryentity(IDataModel model, DynamicObject srcManftech, DynamicObject newRoute,
            String parestructuroprno, int rowIndex) {
        LinkedHashMap<String, Map<String, Object>> linkedHashMap = genProcessEntry(srcManftech, newRoute, parestructuroprno);
        int seq = 1;
        // Runs before the empty check, so the endrestrucorder row is selected even when no route
        // rows are written.
        model.setEntryCurrentRowIndex("endrestrucorder", rowIndex);
        if (linkedHashMap.isEmpty()) {
            return;
        }
        DynamicObjectCollection endrestrucroutes = model.getEntryEntity("endrestrucroute");
        // seq is the 1-based position of each existing row. A matching row is overwritten at index
        // seq-1, while non-matching rows are left as they are. Matched keys are removed so they
        // are not appended again.
        for(DynamicObject endrestrucroute : endrestrucroutes){
            String key = genKeyByToentryentity(endrestrucroute);
            if (linkedHashMap.containsKey(key)) {
                Map<String, Object> map = linkedHashMap.get(key);
                genEntry(map, model, seq);
                linkedHashMap.remove(key);
            }
            seq++;
        }

        // seq has moved past the existing rows: with 3 existing rows and 2 keys left, 2 rows are
        // created and written at indexes 3 and 4.
        if (!linkedHashMap.isEmpty()) {
            model.batchCreateNewEntryRow("endrestrucroute", linkedHashMap.size());
            for(Map.Entry<String, Map<String, Object>> entry : linkedHashMap.entrySet()){
                Map<String, Object> map = entry.getValue();
                genEntry( map, model, seq);
                seq++;
            }
        }

    }

    private static void genEntry(Map<String, Object> map, IDataModel model, int seq) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Only the field key and row index are given, so the field key alone decides which
            // entry is written.
            model.setValue(entry.getKey(),entry.getValue(), seq  - 1);
        }
    }

    /**
     * Rebuilds the match key from the target fields of an endrestrucroute row.
     */
    private static String genKeyByToentryentity(DynamicObject toentryentity) {
        String key = toentryentity.getString("tooprno") + "-" + toentryentity.getString("tooprparent");
        Long tooproperationId = toentryentity.getLong("tooproperation.id");
        if (Long.compare(tooproperationId, 0L) != 0) {
            key = key + "-" + tooproperationId;
        } else {
            key = key + "-" + toentryentity.getString("tooprdescription");
        }
        return key;
    }
}
