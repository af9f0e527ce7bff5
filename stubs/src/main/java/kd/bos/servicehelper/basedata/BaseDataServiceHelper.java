// Stand-in for the host platform's base data service: the base data an organisation may use are
// the records it created (field createorg); an entity without createorg is shared by all. The
// accounting info of an organisation is read from its bos_org row; unit conversions of a material
// are the rows of bd_multimeasureunit.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Metadata;
import standin.Orm;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        if (Metadata.get(entityName).getProperty("createorg") != null) {
            return new QFilter("createorg", "=", orgId);
        }
        return QFilter.of("1 = 1");
    }

    /** The base currency and exchange-rate table of an accounting organisation, as set on bos_org. */
    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        Map<String, Long> info = new HashMap<>();
        try (DataSet dataSet = Orm.queryDataSet("bos_org", "basecurrency, exratetable",
                new QFilter("id", "=", orgId).toArray(), null, -1)) {
            for (Row row : dataSet) {
                if (row.getLong("basecurrency") != 0L) {
                    info.put("baseCurrencyID", row.getLong("basecurrency"));
                    info.put("exchangeRateTableID", row.getLong("exratetable"));
                }
            }
        }
        return info;
    }

    /**
     * The conversion of a material from one unit to another (bd_multimeasureunit: one source unit
     * is numerator/denominator target units), or null when none is set up.
     */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        QFilter filter = new QFilter("materialid", "=", materialId).and("measureunitid", "=", srcUnitId)
                .and("desmuid", "=", desUnitId);
        DynamicObject[] conversions = BusinessDataServiceHelper.load("bd_multimeasureunit", "numerator, denominator",
                filter.toArray());
        return conversions.length == 0 ? null : conversions[0];
    }
}
