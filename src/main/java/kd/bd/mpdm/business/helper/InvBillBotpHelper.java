/*
 * Resolves accounting-side data for an organization: the accounting org behind a production org,
 * the base currency and exchange-rate table of the company behind a demand org, and inventory
 * scheme records by id. The methods are stateless and share only the logger. Org relations come
 * from OrgUnitServiceHelper, and records are read through the cached loaders.
 */
package kd.bd.mpdm.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.AcctOrgUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * @desc 获取业务单据关联信息
 */
public class InvBillBotpHelper {
    /**
     * 日志输出类
     */
    private static final Log logger = LogFactory.getLog(InvBillBotpHelper.class);

    /**
     * 根据生产组织返回核算组织
     *
     * @param orgId   orgId
     * @param orgType orgType
     * @return account
     */
    public static DynamicObject getAccountByOrg(Long orgId, String orgType) {
        if (orgId == null) {
            return null;
        }
        // Zero is the not-found marker that is checked below.
        Long acctOrgByMftOrg = 0L;
        List<Long> ownerOrgs = OrgUnitServiceHelper.getFromOrgs(orgType, orgId, "10");
        if (ownerOrgs != null && !ownerOrgs.isEmpty()) {
            // When several related orgs come back, the first in the list is used. The utility
            // lookup runs only when the list is null or empty.
            acctOrgByMftOrg = ownerOrgs.get(0);
        } else {
            acctOrgByMftOrg = AcctOrgUtil.getAcctOrgByMftOrg(orgId);
            logger.info("通过接口获取法人核算组织：" + acctOrgByMftOrg);
        }

        logger.info("acctOrgByMftOrg核算组织：" + acctOrgByMftOrg);
        DynamicObject account = null;
        // Only a positive id is loaded as a bos_org record; otherwise the result is null, the same
        // as for a null orgId.
        if (acctOrgByMftOrg > 0L) {
            account = BusinessDataServiceHelper.loadSingleFromCache(acctOrgByMftOrg, "bos_org");
        }
        return account;
    }

    /**
     * @param orgId 需求组织ID
     * @return 返回需求组织关联核算主体的本位币和汇率表
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        if (orgId != 0) {
            Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
            if (mapOrg != null && mapOrg.get("id") != null) {
                logger.info("通过接口获取需求组织的核算主体：" + mapOrg);
                Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long) mapOrg.get("id"));
                if (map == null || map.size() == 0) {
                    // 没有取到核算信息时，返回空的币别和汇率表
                    return new HashMap(16);
                }
                logger.info("通过接口获取核算主体的本位币和汇率表：" + map);
                return map;
            }
        }
        // Callers always get a non-null map, which is empty when the org is 0, has no company, or
        // has no accounting info.
        return new HashMap(16);
    }

    /**
     * 获取方案信息
     *
     * @param Ids 方案id
     * @return Map<Object, DynamicObject>
     */
    public static Map<Object, DynamicObject> getInvScheme(Set<Long> Ids) {
        // The result is keyed by primary key; ids with no matching scheme are simply absent.
        QFilter filter = new QFilter("id", "in", Ids);
        return  BusinessDataServiceHelper.loadFromCache("im_invscheme", new QFilter[]{filter});
    }
}
