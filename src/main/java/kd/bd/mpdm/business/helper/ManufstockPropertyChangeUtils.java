package kd.bd.mpdm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.WarehouseQueryHelper;
import kd.bd.mpdm.common.utils.DyObjUtils;
import kd.bd.mpdm.common.utils.ManuSysParameterUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * Holds only static methods and static constants, so every call works solely on the model, view
 * and page cache passed in.
 */
public class ManufstockPropertyChangeUtils {

    /**
     * Used only by changeSonsMaterialUseratio, which logs the father material, its ratio and the
     * maps it builds.
     */
    private static Log logger = LogFactory.getLog(ManufstockPropertyChangeUtils.class);

    /**
     * Page-cache key. The methods here write "true" before the model writes they trigger, and the
     * use-ratio and batch-number paths write "false" after. changeMaterial, setDefault,
     * changeScrap and changeOverissueContrl leave it at "true" once set.
     */
    private static final String ISIGNORECHANGEMFTSTOCK = "isIgnoreChangeMftstock";

    private static final String ENTRYENTITY = "entryentity";

    /**
     * Divisor that turns percentage fields such as useratio, issinhighlimit and issinlowlimit into
     * fractions; it is also the default use ratio of a parent row.
     */
    private final static BigDecimal ONEHUNDRED = new BigDecimal("100");

    /**
     * Handles an edit of supplymode on the given row. A blank new value is refused: the old value
     * is written back, and setSupplyorgfield runs with "mustinput", which makes it skip deriving
     * the supplier. A non-blank value re-derives the supplier only when there was a previous
     * value, so the first fill of an empty supplymode leaves supplierid alone.
     */
    public static void changeSupplymode(IFormView view, IDataModel model, Object newObj, Object oldValue,
            int currentSelectIndex) {
        if (StringUtils.isBlank(newObj)) {
            view.showTipNotification(
                    ResManager.loadKDString("“货主类型”不允许清空。", "ManufstockPropertyChangeUtils_0", "bd-mpdm-business",
                            new Object[0]));
            model.setValue("supplymode", oldValue, currentSelectIndex);
            // "mustinput" keeps setSupplyorgfield from touching supplierid, so the restored row
            // keeps its current supplier.
            setSupplyorgfield("mustinput", currentSelectIndex, model, view);
        } else {
            if (!StringUtils.isBlank(oldValue)) {
                ManufstockPropertyChangeUtils.setSupplyorgfield("", currentSelectIndex, model, view);
            }
        }
    }

    /**
     * Sets backflushtime from the row's isbackflush value. Only "B" gives the row a backflush
     * time, copied from the row's transaction type and defaulting to "A" when there is no
     * transaction type or its value is empty. isShow decides whether cell editability also
     * changes, and an index of -1 means no row, so nothing happens.
     */
    public static void setbackflush(Object newObj, int currentIndex, IDataModel model, IFormView view,
            boolean isShow) {
        if (currentIndex == -1) {
            return;
        }
        if ("B".equals(newObj)) {
            DynamicObject trandym = (DynamicObject) model.getValue("transactiontypeid", currentIndex);
            String backflushtime = trandym == null ? "" : trandym.getString("backflushtime");
            if ("".equals(backflushtime)) {
                backflushtime = "A";
            }
            model.setValue("backflushtime", backflushtime, currentIndex);
            if (isShow) {
                // The time stays read-only when the transaction type belongs to the
                // mpdm_transactout entity, and is editable for any other transaction type.
                if (trandym != null && "mpdm_transactout".equals(trandym.getDynamicObjectType().getName())) {
                    view.setEnable(Boolean.FALSE, currentIndex, new String[] {"backflushtime"});
                } else {
                    view.setEnable(Boolean.TRUE, currentIndex, new String[] {"backflushtime"});
                }
            }
        } else {
            // A single space, not null, is written for every value other than "B".
            model.setValue("backflushtime", " ", currentIndex);
            if (isShow) {
                view.setEnable(Boolean.FALSE, currentIndex, new String[] {"backflushtime"});
            }

        }

    }

    /**
     * Handles a new component material on row changeIndex, and the order matters. The unit is set
     * first, because change4qtyRes stops with a tip when materialunitid is empty. Then come
     * material flags and limits, then warehouse and org defaults, then editability. Last is the
     * quantity chain, fed with the row's current numerator so standqty and demandqty are rebuilt
     * for the new unit. A null material clears unit, batch and lot and resets flags before the
     * later steps run.
     */
    public static void changeMaterial(Object newObj, int currentSelectIndex, int changeIndex, IDataModel model,
            IFormView view, IPageCache pageCache) {
        ManufstockPropertyChangeUtils.change4material(newObj, "materialunitid", true, changeIndex, currentSelectIndex,
                model);
        // Reads demandqty before the quantity chain below recomputes it, so the extra and lack
        // quantities written here use the old demand until calHighQty and calLowQty rewrite them.
        ManufstockPropertyChangeUtils.change4material(newObj, changeIndex, currentSelectIndex, model);

        ManufstockPropertyChangeUtils.setDefault(changeIndex, currentSelectIndex, newObj, model, view, pageCache);
        ManufstockPropertyChangeUtils.setAuxpropLock(newObj, changeIndex, currentSelectIndex, model, view);
        // Set before the quantity chain and not reset to "false" by this method.
        pageCache.put(ISIGNORECHANGEMFTSTOCK, "true");
        ManufstockPropertyChangeUtils.change4qtyRes("qtynumerator",
            (BigDecimal) (model.getValue("qtynumerator", changeIndex)), model, changeIndex, currentSelectIndex, view);
    }

    /**
     * Writes the material's base unit into destObject. newObj is a material record whose masterid
     * points to the base material, which is reloaded from MaterialQueryHelper's cache to read
     * baseunit. With isEntry true, null clears the unit, batchno and lot, while a material without
     * a base unit leaves the unit as it was. The only caller passes isEntry true.
     */
    private static void change4material(Object newObj, String destObject, boolean isEntry, int changeIndex,
            int currentSelectIndex, IDataModel model) {
        // 组件编码
        if (newObj == null) {
            if (isEntry) {
                model.setValue(destObject, null, changeIndex);
                model.setValue("batchno", null, changeIndex);
                model.setValue("lot", null, changeIndex);

            }
        } else {
            DynamicObject mateMft = (DynamicObject) newObj;
            DynamicObject material = mateMft.getDynamicObject("masterid");
            material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
            DynamicObject baseunit = material.getDynamicObject("baseunit");
            if (baseunit != null) {
                if (isEntry) {
                    // 清空一下，防止在不同单位转换的时候，显示错误的比例。
                    model.setValue(destObject, null, changeIndex);
                    model.setValue(destObject, baseunit, changeIndex);
                }

            }
        }
    }

    /**
     * Copies the issue flags and the over- and under-issue percentages of the new material into
     * the row, and derives their quantities from the row's demandqty. entryconfiguredcode is
     * cleared in every case. A null material writes constant defaults: isbackflush "A", flags
     * false, overissuecontrl "B", and zero limits and limit quantities.
     */
    private static void change4material(Object newObj, int changeIndex, int currentSelectIndex, IDataModel model) {
        model.setValue("entryconfiguredcode", null, changeIndex);
        if (newObj == null) {
            model.setValue("isbackflush", "A", changeIndex);
            model.setValue("iskeypart", Boolean.FALSE, changeIndex);
            model.setValue("considerminbatch", Boolean.FALSE, changeIndex);
            model.setValue("overissuecontrl", "B", changeIndex);
            model.setValue("issinhighlimit", BigDecimal.ZERO, changeIndex);
            model.setValue("extraratioqty", BigDecimal.ZERO, changeIndex);
            model.setValue("issinlowlimit", BigDecimal.ZERO, changeIndex);
            model.setValue("lackraitioqty", BigDecimal.ZERO, changeIndex);
        } else {
            // changetype is the constant "A", so the branch below is always taken for a non-null
            // material.
            String changetype = "A";
            if (StringUtils.equals(changetype, "A")) {
                DynamicObject mtfmaterial = (DynamicObject) newObj;
                model.setValue("isbackflush", mtfmaterial.get("isbackflush"), changeIndex);
                model.setValue("iskeypart", mtfmaterial.get("iskeypart"), changeIndex);
                model.setValue("considerminbatch", mtfmaterial.get("considerminbatch"), changeIndex);
                // A missing percentage counts as zero, which gives extra and lack quantities equal
                // to demand.
                BigDecimal issinhighlimit = mtfmaterial.get("issinhighlimit") == null ? BigDecimal.ZERO
                    : mtfmaterial.getBigDecimal("issinhighlimit");
                model.setValue("issinhighlimit", issinhighlimit, changeIndex);
                // 超发比例数量
                BigDecimal demandQty = (BigDecimal) model.getValue("demandqty", changeIndex);
                // Example: demandqty 100 and issinhighlimit 10 give 10/100 = 0.1000 and 100 ×
                // 1.1000 = 110.0000.
                BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE.add(issinhighlimit.divide(ONEHUNDRED, 4, RoundingMode.HALF_UP)));
                model.setValue("extraratioqty", extraratioqty, changeIndex);

                BigDecimal issinlowlimit = mtfmaterial.get("issinlowlimit") == null ? BigDecimal.ZERO
                    : mtfmaterial.getBigDecimal("issinlowlimit");
                model.setValue("issinlowlimit", issinlowlimit, changeIndex);
                // 超欠比例数量
                BigDecimal lackraitioqty = demandQty.multiply(BigDecimal.ONE.subtract(issinlowlimit.divide(ONEHUNDRED, 4, RoundingMode.HALF_UP)));
                model.setValue("lackraitioqty", lackraitioqty, changeIndex);
                // The flag is compared as text: only the string "true" selects "B", and an absent
                // value or any other text selects "A".
                String isquotacontrol = mtfmaterial.get("isquotacontrol") == null ? ""
                    : mtfmaterial.getString("isquotacontrol");
                if (StringUtils.equals(isquotacontrol, "true")) {
                    model.setValue("overissuecontrl", "B", changeIndex);
                } else {
                    model.setValue("overissuecontrl", "A", changeIndex);
                }
            }
        }
    }

    /**
     * Fills a row's defaults from the new material: master material, loss formula, bulk and allot
     * flags, issue mode, backflush flag, supply and out org, warehouse and location, inventory
     * info and rework flag. It then refreshes backflush time, supplier and, for the selected row,
     * location editability. It returns at once when newObj is null, and stops after writing
     * materielmasterid when there is no org. The material is reloaded through
     * MaterialMftQueryHelper's cache by its pk.
     */
    private static void setDefault(int changeIndex, int currentSelectIndex, Object newObj, IDataModel model,
            IFormView view, IPageCache pageCache) {
        if (newObj == null) {
            return;
        }
        DynamicObject material = (DynamicObject) newObj;
        DynamicObject materialinfo =
            MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
        DynamicObject masterid = materialinfo.getDynamicObject("masterid");
        model.setValue("materielmasterid", masterid, changeIndex);
        QFilter filter = new QFilter("masterid", "=", masterid.getPkValue());
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        // Read without a row index, unlike the org read further down with changeIndex; a missing
        // value ends the method here.
        DynamicObject mtfOrg = (DynamicObject) model.getValue("org");
        if (mtfOrg == null) {
            return;
        }
        // Looks up plan data for the master material in this org; the third argument is passed as
        // null.
        DynamicObject planInfo = MaterialPlanQueryHelper.getDataCacheByMaterialID(
            masterid.getLong("id"),
            mtfOrg.getLong("id"), null);
        // 报损率Entity在读取物料计划属性表的时候，添加赋值默认值。
        String wastagerateformula = "B";
        DynamicObject tran = (DynamicObject) model.getValue("transactiontypeid", changeIndex);
        boolean isConsiderLoss = false;
        if (tran != null) {
            isConsiderLoss = tran.getBoolean("isconsiderloss");
        }
        // With plan data, its formula is used as is. Without it, "B" stays when the transaction
        // type considers loss, and the formula is emptied otherwise.
        if (planInfo != null) {
            wastagerateformula = planInfo.getString("wastagerateformula");
        } else {
            if (!isConsiderLoss) {
                wastagerateformula = "";
            }
        }
        model.setValue("wastagerateformula", wastagerateformula, changeIndex);
        // 避免多次弹出
        pageCache.put(ISIGNORECHANGEMFTSTOCK, "true");
        model.setValue("isbulkmaterial", materialinfo.get("isbulkmaterial"), changeIndex);
        model.setValue("isstockallot", materialinfo.get("isstockallot"), changeIndex);
        String modestring = MPDMMftGenStocksUtils.getIssuemode(materialinfo.get("issuemode"));
        model.setValue("issuemode", modestring, changeIndex);
        // Batch and lot chosen for an earlier material are cleared.
        model.setValue("batchno", null, changeIndex);
        model.setValue("lot", null, changeIndex);
        model.setValue("isbackflush", materialinfo.get("isbackflush"), changeIndex);

        // 带出供货组织、仓库、仓位及调出组织、调出仓库、调出仓位
        String entityName = model.getDataEntityType().getName();
        DynamicObject orderEntry = (DynamicObject) model.getValue("orderentryid", changeIndex);
        DynamicObject org = (DynamicObject) model.getValue("org", changeIndex);
        // The row object is passed to CreateStockUtils.getStockWareHouse together with the order
        // entry, the row's org and the form entity name. The six org, warehouse and location
        // values are then read back from the row object and written through model.setValue.
        DynamicObject stockEntry = model.getEntryRowEntity(ENTRYENTITY, changeIndex);
        CreateStockUtils.getStockWareHouse(stockEntry, orderEntry, org, entityName);

        model.setValue("supplyorgid", stockEntry.get("supplyorgid"), changeIndex);
        model.setValue("warehouseid", stockEntry.get("warehouseid"), changeIndex);
        model.setValue("location", stockEntry.get("location"), changeIndex);
        model.setValue("outorgunitid", stockEntry.get("outorgunitid"), changeIndex);
        model.setValue("outwarehouseid", stockEntry.get("outwarehouseid"), changeIndex);
        model.setValue("outlocation", stockEntry.get("outlocation"), changeIndex);
        // Runs after supplyorgid is written, because setMaterialInvInfo reads the supply org from
        // the row.
        setMaterialInvInfo(changeIndex, model);

        // 处理重工标志
        DynamicObject product = (DynamicObject) model.getValue("productid", changeIndex);

        // Reset to "false" first, so a row marked rework for an earlier material loses the mark.
        // It becomes "true" only when the new material's pk equals the row's product pk.
        model.setValue("rework", "false", changeIndex);
        if (material != null && product != null) {
            if (material.getPkValue().equals(product.getPkValue())) {
                model.setValue("rework", "true", changeIndex);
            }
        }

        // Passes isShow true, so backflushtime editability changes even when the row is not the
        // selected one.
        ManufstockPropertyChangeUtils.setbackflush(materialinfo.get("isbackflush"), changeIndex, model, view, true);
        // An empty flag lets setSupplyorgfield derive supplierid from the supply org just written.
        ManufstockPropertyChangeUtils.setSupplyorgfield("", changeIndex, model, view);
        // 最后设置，当前页面上的只读
        if (changeIndex == currentSelectIndex) {
            // Location editability depends on the warehouses just copied from the row object.
            pageCache.put(ISIGNORECHANGEMFTSTOCK, "true");
            Object warehouseid = model.getValue("warehouseid", changeIndex);
            lockLocationField(warehouseid, changeIndex, model, view);
            Object outwarehouseid = model.getValue("outwarehouseid", changeIndex);
            lockOutLocationField(outwarehouseid, changeIndex, model, view);
        }

    }

    /**
     * Sets editability of childauxpropertyid and isstockallot on the selected row and clamps a
     * negative cansendqty to zero, then runs the out-org and limit-quantity rules for any row.
     * Jump-level rows are skipped entirely. When the row has a material and isbomextend is not
     * true, isstockallot is enabled. Otherwise the auxiliary property is locked, and isstockallot
     * is locked too except on the om_mftstock form.
     */
    private static void setAuxpropLock(Object materialMft, int changeIndex, int currentSelectIndex, IDataModel model,
            IFormView view) {
        // 有辅助属性，需要自由编辑的。
        // 覆盖件不处理
        if (ManufstockPropertyChangeUtils.isJumpLevel(changeIndex, model)) {
            return;
        }
        Boolean isbomextend = (Boolean) model.getValue("isbomextend", changeIndex);
        if (changeIndex == currentSelectIndex) {
            if (materialMft != null && isbomextend != true) {
                DynamicObject mateMft = (DynamicObject) materialMft;
                // The auxiliary-property switch reads isuseauxpty from the base material reloaded
                // through MaterialQueryHelper's cache; if that lookup returns null, editability of
                // childauxpropertyid is left unchanged.
                DynamicObject material = mateMft.getDynamicObject("masterid");
                material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
                view.setEnable(Boolean.TRUE, currentSelectIndex, new String[] {"isstockallot"});
                if (material != null) {
                    boolean isuseauxpty = material.getBoolean("isuseauxpty");
                    if (isuseauxpty) {
                        view.setEnable(Boolean.TRUE, currentSelectIndex, new String[] {"childauxpropertyid"});
                    } else {
                        view.setEnable(Boolean.FALSE, currentSelectIndex, new String[] {"childauxpropertyid"});
                    }
                }
            } else {
                view.setEnable(Boolean.FALSE, currentSelectIndex, new String[] {"childauxpropertyid"});
                if (!StringUtils.equals("om_mftstock", model.getDataEntityType().getName())) {
                    view.setEnable(Boolean.FALSE, currentSelectIndex, new String[] {"isstockallot"});
                }
            }
            // 设置可申请数量必须大于0
            BigDecimal canqty = (BigDecimal) model.getValue("cansendqty", changeIndex);
            // Example: a cansendqty of -3 is replaced by 0, while zero and positive values are
            // kept.
            if (canqty.compareTo(BigDecimal.ZERO) < 0) {
                model.setValue("cansendqty", 0, currentSelectIndex);
            }
        }
        // Runs for every row, not only the selected one, because these calls may also clear or
        // force row values.
        isstockallotChange(changeIndex, currentSelectIndex, model, view);
        lockLimitQty(changeIndex, currentSelectIndex, model, view);

    }

    /**
     * Recomputes the quantity chain of row changeIndex after a field change. It needs
     * materialunitid and qtytype; if either is empty it shows a tip, clears the edited field and
     * stops. useratio, qtynumerator and qtydenominator rebuild standqty and then demandqty.
     * fixscrap, scraprate and wastagerateformula rebuild only demandqty from the stored standqty,
     * and any other field name skips that step. The limit, actual-issue, unissued and sendable
     * quantities follow; when the row and its order entry exist, unissueqty, useqty and wipqty are
     * also rewritten with order entity name "pom_mftorder".
     */
    private static void change4qtyRes(String field, BigDecimal newDecimal, IDataModel model, int changeIndex,
            int currentSelectIndex, IFormView view) {
        DynamicObject unit = (DynamicObject) model.getValue("materialunitid", changeIndex);
        if (unit == null) {
            view.showTipNotification(
                    ResManager.loadKDString("分录的“基本单位”为空。", "ManufstockPropertyChangeUtils_1", "bd-mpdm-business",
                            new Object[0]));
            model.setValue(field, null, changeIndex);
            return;
        }
        String qtyType = (String) model.getValue("qtytype", changeIndex);
        if (StringUtils.isEmpty(qtyType)) {
            view.showTipNotification(
                    ResManager.loadKDString("请填写“用量类型”。", "ManufstockPropertyChangeUtils_2", "bd-mpdm-business",
                            new Object[0]));
            model.setValue(field, null, changeIndex);
            return;
        }
        // For useratio the passed value is not read: getStandQty takes useratio from the row, so
        // callers store the ratio first and pass BigDecimal.ONE.
        if (StringUtils.equals(field, "useratio")) {
            BigDecimal standQty = ManufstockPropertyChangeUtils.getStandQty(unit, newDecimal, "useratio",
                model, changeIndex);
            model.setValue("standqty", standQty, changeIndex);
            model.setValue("demandqty", ManufstockPropertyChangeUtils.getDemandQty(standQty, unit, null,
                null, model, changeIndex), changeIndex);
        } else if (StringUtils.equals(field, "qtynumerator")) {
            BigDecimal standQty = ManufstockPropertyChangeUtils.getStandQty(unit, newDecimal, "qtynumerator",
                model, changeIndex);
            model.setValue("standqty", standQty, changeIndex);
            model.setValue("demandqty", ManufstockPropertyChangeUtils.getDemandQty(standQty, unit, null,
                null, model, changeIndex), changeIndex);
        } else if (StringUtils.equals(field, "qtydenominator")) {
            BigDecimal standQty = ManufstockPropertyChangeUtils.getStandQty(unit, newDecimal, "qtydenominator",
                model, changeIndex);
            model.setValue("standqty", standQty, changeIndex);
            model.setValue("demandqty", ManufstockPropertyChangeUtils.getDemandQty(standQty, unit, null,
                null, model, changeIndex), changeIndex);
        } else if (StringUtils.equals(field, "fixscrap")) {
            // The stored standqty is kept, and only the edited scrap value enters through
            // newDecimal.
            BigDecimal standqty = (BigDecimal) model.getValue("standqty", changeIndex);
            BigDecimal demandQty = ManufstockPropertyChangeUtils.getDemandQty(standqty, unit, newDecimal,
                "fixscrap", model, changeIndex);
            model.setValue("demandqty", demandQty, changeIndex);
        } else if (StringUtils.equals(field, "scraprate")) {
            BigDecimal standqty = (BigDecimal) model.getValue("standqty", changeIndex);
            BigDecimal demandQty = ManufstockPropertyChangeUtils.getDemandQty(standqty, unit, newDecimal,
                "scraprate", model, changeIndex);
            model.setValue("demandqty", demandQty, changeIndex);
        } else if (StringUtils.equals(field, "wastagerateformula")) {
            BigDecimal standqty = (BigDecimal) model.getValue("standqty", changeIndex);
            BigDecimal demandQty = ManufstockPropertyChangeUtils.getDemandQty(standqty, unit, null,
                null, model, changeIndex);
            model.setValue("demandqty", demandQty, changeIndex);
        }
        // isShow is true only when the edited row is also the selected row.
        boolean isShow = false;
        if (changeIndex == currentSelectIndex) {
            isShow = true;
        }
        // Run after demandqty is written, so the extra and lack quantities use the new demand.
        ManufstockPropertyChangeUtils.calHighQty(changeIndex, model, view, isShow);
        ManufstockPropertyChangeUtils.calLowQty(changeIndex, model, view, isShow);
        ManufstockPropertyChangeUtils.changeActissueQty(changeIndex, model, isShow);
        ManufstockPropertyChangeUtils.aculUnSendQty(changeIndex, model, isShow);
        ManufstockPropertyChangeUtils.aculCanSendQty(changeIndex, model, isShow);

        DynamicObject stockEntry = model.getEntryRowEntity(ENTRYENTITY, changeIndex);
        if (stockEntry == null) {
            return;
        }
        DynamicObject orderEntry = (DynamicObject) model.getValue("orderentryid", changeIndex);
        String ordername = "pom_mftorder";
        // Without an order entry, the usage and work-in-process quantities are not recomputed.
        if (orderEntry == null) {
            return;
        }
        DynamicObject transactiontype = (DynamicObject) model.getValue("transactiontypeid", changeIndex);
        model.setValue("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry), changeIndex);
        // useqty is stored on the row object first and then copied through setValue; wipqty is
        // computed after that, from the same row object.
        stockEntry.set("useqty", MPDMMftGenStocksUtils.aculUseQty(stockEntry, orderEntry.getPkValue(), transactiontype,
                ordername));
        model.setValue("useqty", stockEntry.get("useqty"), changeIndex);
        stockEntry.set("wipqty", MPDMMftGenStocksUtils.aculWIPQty(stockEntry));
        model.setValue("wipqty", stockEntry.get("wipqty"), changeIndex);
    }

    /**
     * Computes the standard quantity of a row from its qtytype, useratio, baseqty and numerator
     * over denominator, taking the value being edited from newValue. Example with qtytype "A":
     * baseqty 50, useratio 100, numerator 2 and denominator 1 give 50 × 1.0000 × 2 / 1 = 100 at
     * the unit's precision.
     */
    public static BigDecimal getStandQty(DynamicObject unit, BigDecimal newValue, String field, IDataModel model,
            int currentRow) {
        String qtyType = (String) model.getValue("qtytype", currentRow);
        // The percentage ratio is turned into a fraction at four decimals, half-up, e.g. 100
        // becomes 1.0000.
        BigDecimal useratio = ((BigDecimal) model.getValue("useratio", currentRow)).divide(ONEHUNDRED, 4, RoundingMode.HALF_UP);
        BigDecimal orderQty = (BigDecimal) model.getValue("baseqty", currentRow);
        BigDecimal qtynumerator;
        BigDecimal qtydenominator;
        // The field being edited takes its new value from newValue, because the model may not hold it
        // yet. The other operand is read from the row.
        if (StringUtils.equals("qtynumerator", field)) {
            qtynumerator = newValue;
            qtydenominator = (BigDecimal) model.getValue("qtydenominator", currentRow);
        } else if (StringUtils.equals("qtydenominator", field)) {
            qtynumerator = (BigDecimal) model.getValue("qtynumerator", currentRow);
            qtydenominator = newValue;
        } else {
            qtynumerator = (BigDecimal) model.getValue("qtynumerator", currentRow);
            qtydenominator = (BigDecimal) model.getValue("qtydenominator", currentRow);
        }
        return calculateStandQty(unit, qtyType, useratio, orderQty, qtynumerator, qtydenominator);

    }

    /**
     * Throws KDBizException when the denominator is zero, before any arithmetic. qtyType "A" or
     * "C" scales by the order base quantity, "B" leaves it out so the result does not follow the
     * order quantity, and any other type returns zero. Only the final divide is rounded, to the
     * unit's precision and round type. Example with "B": useratio 50 becomes 0.5000, and with
     * numerator 3 and denominator 2 the result is 0.5000 × 3 / 2 = 0.75 at two decimals.
     */
    private static BigDecimal calculateStandQty(DynamicObject unit, String qtyType, BigDecimal useratio,
        BigDecimal orderQty, BigDecimal qtynumerator, BigDecimal qtydenominator) {
        BigDecimal standQty = BigDecimal.ZERO;
        if (qtydenominator.compareTo(BigDecimal.ZERO) == 0) {
            throw new KDBizException(new ErrorCode("stock",
                ResManager.loadKDString("“分母”不能为零。", "ManufstockPropertyChangeUtils_3", "bd-mpdm-business", new Object[0])));
        }
        if (StringUtils.equals(qtyType, "A") || StringUtils.equals(qtyType, "C")) {
            standQty = orderQty.multiply(useratio).multiply(qtynumerator)
                    .divide(qtydenominator, getPrecision(unit), getRoundType(unit));
        } else if (StringUtils.equals(qtyType, "B")) {
            standQty = useratio.multiply(qtynumerator).divide(qtydenominator, getPrecision(unit), getRoundType(unit));
        }
        return standQty;
    }

    /**
     * Derives extraratioqty as demand raised by the row's over-issue percentage. With no material
     * it shows a tip and leaves extraratioqty unchanged.
     */
    public static void calHighQty(int index, IDataModel model, IFormView view, boolean isShow) {
        BigDecimal demandQty = (BigDecimal) model.getValue("demandqty", index);
        BigDecimal highlimit = (BigDecimal) model.getValue("issinhighlimit", index);
        // 超发取值数量
        BigDecimal extraratioqty = null;
        DynamicObject mtfmaterial = (DynamicObject) model.getValue("materialid", index);
        if (mtfmaterial == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入“组件编码”。", "ManufstockPropertyChangeUtils_4",
                    "bd-mpdm-business", new Object[0]));
            return;
        }
        // The percentage is rounded half up to four decimals first: 12.345 becomes 0.1235, so
        // demand 200 gives 200 × 1.1235 = 224.7000.
        extraratioqty = demandQty.multiply(BigDecimal.ONE.add(highlimit.divide(ONEHUNDRED, 4, RoundingMode.HALF_UP)));
        model.setValue("extraratioqty", extraratioqty, index);

    }

    /**
     * Derives lackraitioqty as demand lowered by the row's under-issue percentage. With no
     * material it shows a tip and leaves the value unchanged.
     */
    public static void calLowQty(int index, IDataModel model, IFormView view, boolean isShow) {
        BigDecimal demandQty = (BigDecimal) model.getValue("demandqty", index);
        BigDecimal lowlimit = (BigDecimal) model.getValue("issinlowlimit", index);
        // 最低欠发取值数量
        BigDecimal lackraitioqty = null;
        DynamicObject mtfmaterial = (DynamicObject) model.getValue("materialid", index);
        if (mtfmaterial == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入“组件编码”。", "ManufstockPropertyChangeUtils_4",
                    "bd-mpdm-business", new Object[0]));
            return;
        }

        // Example: demand 200 and issinlowlimit 12.5 give 0.1250 and 200 × 0.8750 = 175.0000. A
        // percentage above 100 yields a negative quantity.
        lackraitioqty = demandQty.multiply(BigDecimal.ONE.subtract(lowlimit.divide(ONEHUNDRED, 4, RoundingMode.HALF_UP)));
        model.setValue("lackraitioqty", lackraitioqty, index);
    }

    /**
     * Recomputes unissueqty from the row object with MPDMMftGenStocksUtils and writes it back to
     * the row.
     */
    public static void aculUnSendQty(int currentIndex, IDataModel model, boolean isShow) {
        Object unsendQty =
            MPDMMftGenStocksUtils.aculUnSendQty(model.getEntryRowEntity(ENTRYENTITY, currentIndex));
        model.setValue("unissueqty", unsendQty, currentIndex);
    }

    /**
     * Recomputes cansendqty from the row object with MPDMMftGenStocksUtils and writes it back to
     * the row.
     */
    public static void aculCanSendQty(int currentIndex, IDataModel model, boolean isShow) {
        Object cansendQty =
            MPDMMftGenStocksUtils.aculCanSendQty(model.getEntryRowEntity(ENTRYENTITY, currentIndex));
        model.setValue("cansendqty", cansendQty, currentIndex);
    }

    /**
     * Writes actissueqty back to the row: the stored value, or, when iscannegative is set, the
     * value from MPDMMftGenStocksUtils.aculActissueQty.
     */
    private static void changeActissueQty(int currentIndex, IDataModel model, boolean isShow) {
        // 实发负数的时候，实际要发货的数量，改成实发需求数量
        DynamicObject stockEntry = model.getEntryRowEntity(ENTRYENTITY, currentIndex);
        BigDecimal actissueQty = stockEntry.getBigDecimal("actissueqty");
        if (stockEntry.getBoolean("iscannegative")) {
            actissueQty = (BigDecimal) MPDMMftGenStocksUtils.aculActissueQty(stockEntry);
        }
        model.setValue("actissueqty", actissueQty, currentIndex);
    }

    /**
     * 根据标准用量和损耗计算需求数量
     *
     * @param standqty 标准用量
     * @param unit 计量单位
     * @param newValue 当前修改字段的新值，field 为空时取分录上的固定损耗和损耗率
     * @param field 当前修改的字段
     */
    private static BigDecimal getDemandQty(BigDecimal standqty, DynamicObject unit, BigDecimal newValue, String field,
            IDataModel model, int currentRow) {
        // The loss formula is always read from the row, so a wastagerateformula edit must already
        // be stored before this runs.
        String wastagerateformula = (String) model.getValue("wastagerateformula", currentRow);
        BigDecimal fixscrap;
        BigDecimal scraprate;
        if (StringUtils.equals("fixscrap", field)) {
            fixscrap = newValue;
            scraprate = (BigDecimal) model.getValue("scraprate", currentRow);
        } else if (StringUtils.equals("scraprate", field)) {
            scraprate = newValue;
            fixscrap = (BigDecimal) model.getValue("fixscrap", currentRow);
        } else {
            fixscrap = (BigDecimal) model.getValue("fixscrap", currentRow);
            scraprate = (BigDecimal) model.getValue("scraprate", currentRow);

        }
        DynamicObject transactiontype = (DynamicObject) model.getValue("transactiontypeid", currentRow);
        // With no transaction type the result is an unrounded zero, and the loss settings are not
        // checked.
        if (transactiontype == null) {
            return BigDecimal.ZERO;
        }
        boolean isconsiderloss = transactiontype.getBoolean("isconsiderloss");

        return calculateDemadQty(unit, isconsiderloss, standqty, scraprate, fixscrap, wastagerateformula);
    }

    /**
     * Applies loss to the standard quantity, and only when the transaction type considers loss.
     * Formula "A" divides by one minus the rate, "B" multiplies by one plus the rate, and each
     * then adds fixscrap. scraprate is used as a fraction as stored, not divided by 100. Example:
     * standqty 95, scraprate 0.05 and fixscrap 2 give 95 / 0.95 + 2 = 102 under "A" and 95 × 1.05
     * + 2 = 101.75 under "B".
     */
    private static BigDecimal calculateDemadQty(DynamicObject unit, boolean isconsiderloss, BigDecimal standqty,
        BigDecimal scraprate, BigDecimal fixscrap, String wastagerateformula) {
        BigDecimal demandQty;
        if (isconsiderloss) {// 考虑损耗
            // A rate of exactly 1 under "A" falls through to the default branch, since dividing by
            // 1 − 1 = 0 would throw ArithmeticException.
            if ("A".equals(wastagerateformula) && scraprate.compareTo(BigDecimal.ONE) != 0) {// 损耗率除外者
                demandQty = standqty.divide(BigDecimal.ONE.subtract(scraprate), getPrecision(unit), getRoundType(unit)).add(fixscrap);
            } else if ("B".equals(wastagerateformula)) {// 损耗率累计者
                demandQty = standqty.multiply(BigDecimal.ONE.add(scraprate)).add(fixscrap);
            } else {
                demandQty = standqty; // 默认值
            }
        } else {
            demandQty = standqty;
        }

        // A zero standard quantity yields zero demand even with fixscrap; for example, standqty 0
        // and fixscrap 2 give 0.
        if (standqty.compareTo(BigDecimal.ZERO) == 0) {
            demandQty = BigDecimal.ZERO;
        }

        // Rounds every branch to the unit precision, including "B" and the unchanged standqty.
        demandQty = demandQty.setScale(getPrecision(unit), getRoundType(unit));

        return demandQty;
    }

    /**
     * Maps the unit's precisionaccount to a legacy BigDecimal rounding constant used by divide and
     * setScale: "1" is half up, "2" is down, "3" is up, and any other value is also up. A null
     * unit gives half up.
     */
    private static int getRoundType(DynamicObject unit) {
        if (unit == null) {
            return BigDecimal.ROUND_HALF_UP;
        }

        String precisionAccount = unit.getString("precisionaccount");
        int roundType = BigDecimal.ROUND_UP;
        switch (precisionAccount) {
            case "1":
                roundType = BigDecimal.ROUND_HALF_UP;
                break;
            case "2":
                roundType = BigDecimal.ROUND_DOWN;
                break;
            case "3":
                roundType = BigDecimal.ROUND_UP;
                break;
            default:
                break;
        }
        return roundType;
    }

    private static int getPrecision(DynamicObject entryunit) {
        // 默认两位小数
        if (entryunit == null) {
            return 2;
        }
        // A unit whose precision field is null also gets two decimals.
        return entryunit.get("precision") == null ? 2 : entryunit.getInt("precision");
    }

    /**
     * For the selected row, a checked isstockallot enables outorgunitid and outwarehouseid, and an
     * unchecked one locks them and outlocation. outlocation is not enabled here;
     * lockOutLocationField decides it. For any row, the out org, warehouse and location are
     * cleared when isstockallot and isbomextend are both false; if either is empty, nothing is
     * cleared.
     */
    public static void isstockallotChange(int changeIndex, int currentSelectIndex, IDataModel model, IFormView view) {
        Boolean isstockallot = (Boolean) model.getValue("isstockallot", changeIndex);
        Boolean isbomextend = (Boolean) model.getValue("isbomextend", changeIndex);
        if (changeIndex == currentSelectIndex) {
            if (isstockallot) {
                // 勾选时可录入
                view.setEnable(Boolean.TRUE, changeIndex, new String[] {"outorgunitid"});
                view.setEnable(Boolean.TRUE, changeIndex, new String[] {"outwarehouseid"});
            } else {
                view.setEnable(Boolean.FALSE, changeIndex, new String[] {"outorgunitid"});
                view.setEnable(Boolean.FALSE, changeIndex, new String[] {"outwarehouseid"});
                view.setEnable(Boolean.FALSE, changeIndex, new String[] {"outlocation"});
            }
        }
        if (ObjectUtils.isEmpty(isstockallot) || ObjectUtils.isEmpty(isbomextend)) {
            return;
        }
        if (!isbomextend && !isstockallot) {
            model.setValue("outorgunitid", null, changeIndex);
            model.setValue("outwarehouseid", null, changeIndex);
            model.setValue("outlocation", null, changeIndex);
        }
    }

    /**
     * When iscannegative is set, the row is forced to issuemode "C" and isbackflush "A", and on
     * the selected row overissuecontrl, issuemode and isbackflush are locked. Otherwise only the
     * selected row has them unlocked, and values are left as they are.
     */
    private static void lockLimitQty(int changeIndex, int currentSelectIndex, IDataModel model, IFormView view) {
        // isjumplevel 覆盖件是不应该触发此方法的，让其不出现此代码逻辑
        // 超发分承数据，欠料分承数据，没必要修改，他始终是跟需求数量一致的。
        if ((boolean) model.getValue("iscannegative", changeIndex)) {
            model.setValue("issuemode", "C", changeIndex);
            model.setValue("isbackflush", "A", changeIndex);
            if (changeIndex == currentSelectIndex) {
                view.setEnable(Boolean.FALSE, changeIndex, new String[] {"overissuecontrl"});
                view.setEnable(Boolean.FALSE, changeIndex, new String[] {"issuemode"});
                view.setEnable(Boolean.FALSE, changeIndex, new String[] {"isbackflush"});
            }
        } else {
            if (changeIndex == currentSelectIndex) {
                view.setEnable(Boolean.TRUE, changeIndex, new String[] {"overissuecontrl"});
                view.setEnable(Boolean.TRUE, changeIndex, new String[] {"issuemode"});
                view.setEnable(Boolean.TRUE, changeIndex, new String[] {"isbackflush"});
            }
        }
    }

    /**
     * Runs only for supplymode "bos_org", a non-null supply org and a supplyFlag other than
     * "mustinput"; other cases leave supplierid untouched. Owners from getOwners come first, so
     * the supply org itself is chosen only when that list is empty. With no candidate at all,
     * supplierid is cleared.
     */
    public static void setSupplyorgfield(String supplyFlag, int currentSelectIndex, IDataModel model, IFormView view) {
        /**
         * 由货主类型带出货主：货主类型为“组织”时，取供货组织对应的货主，供货组织本身是核算组织时也作为候选，取第一个
         */
        String supplyMode = (String) model.getValue("supplymode", currentSelectIndex);
        DynamicObject supplyOrg = (DynamicObject) model.getValue("supplyorgid", currentSelectIndex);
        if ("bos_org".equals(supplyMode)) {
            if (!"mustinput".equals(supplyFlag) && supplyOrg != null) {
                ArrayList<Object> array = new ArrayList<>();
                // The supply org pk is cast to Long for the owner lookup.
                Long orgId = (Long) supplyOrg.getPkValue();
                List<Object> ownerArray = MPDMMftGenStocksUtils.getOwners(orgId);
                array.addAll(ownerArray);
                boolean isaccounting = (boolean) supplyOrg.get("fisaccounting");
                if (isaccounting) {
                    array.add(supplyOrg.getPkValue());
                }
                if (!array.isEmpty()) {
                    model.setValue("supplierid", array.get(0), currentSelectIndex);
                } else {
                    model.setValue("supplierid", null, currentSelectIndex);
                }
            }
        }
    }

    /**
     * Returns the first selected row index of the entryentity grid, or -1 when nothing is
     * selected.
     */
    public static int getSelectEntryRowIndex(IFormView view) {
        int currentEntryIndex = -1;
        EntryGrid entryGrid = (EntryGrid) view.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    /**
     * Writes the result of MaterialInvInfoHelper.getMaterialInvInfo for the row's supply org and
     * base material into materielinv. The supply org may be null, and a row without material is
     * left as is.
     */
    private static void setMaterialInvInfo(int changeIndex, IDataModel model) {
        DynamicObject mtfOrg = (DynamicObject) model.getValue("supplyorgid", changeIndex);
        DynamicObject materialMft = (DynamicObject) model.getValue("materialid", changeIndex);
        if (materialMft != null) {
            model.setValue("materielinv",
                MaterialInvInfoHelper.getMaterialInvInfo(mtfOrg, materialMft.getDynamicObject("masterid")), changeIndex);
        }
    }

    /**
     * Locks location when the warehouse id is empty. Otherwise location is editable only when the
     * cached warehouse has isopenlocation set and the row is not jump-level. Callers clear or keep
     * the location value themselves.
     */
    private static void lockLocationField(Object newObj, int changeIndex, IDataModel model, IFormView view) {
        Long dyObjId = DyObjUtils.getDyObjId(newObj);
        if (DyObjUtils.isEmptyId(dyObjId)) {
            view.setEnable(Boolean.FALSE, changeIndex, new String[] {"location"});
        } else {
            long warehouseId = dyObjId;
            DynamicObject warehouse =
                WarehouseQueryHelper.getDataCacheByID(warehouseId);
            boolean isopenlocation = warehouse.getBoolean("isopenlocation");
            if (isopenlocation && !ManufstockPropertyChangeUtils.isJumpLevel(changeIndex, model)) {
                view.setEnable(Boolean.TRUE, changeIndex, new String[] {"location"});
            } else {
                view.setEnable(Boolean.FALSE, changeIndex, new String[] {"location"});
            }
        }

    }

    /**
     * Same rule as lockLocationField, applied to outlocation, but it takes the warehouse object
     * directly and treats only null as empty.
     */
    private static void lockOutLocationField(Object newObj, int changeIndex, IDataModel model, IFormView view) {
        // 根据仓库是否开启仓位去控制是否允许编辑
        if (newObj != null) {
            long warehouseId = (long) ((DynamicObject) newObj).getPkValue();
            DynamicObject warehouse =
                WarehouseQueryHelper.getDataCacheByID(warehouseId);
            boolean isopenlocation = warehouse.getBoolean("isopenlocation");
            if (isopenlocation && !ManufstockPropertyChangeUtils.isJumpLevel(changeIndex, model)) {
                view.setEnable(Boolean.TRUE, changeIndex, new String[] {"outlocation"});
            } else {
                view.setEnable(Boolean.FALSE, changeIndex, new String[] {"outlocation"});
            }
        } else {
            view.setEnable(Boolean.FALSE, changeIndex, new String[] {"outlocation"});
        }
    }

    /**
     * An index of -1 counts as not jump-level; any other row unboxes its isjumplevel flag.
     */
    public static boolean isJumpLevel(int rowIndex, IDataModel model) {
        if (rowIndex == -1) {
            return false;
        }
        return (Boolean) model.getValue("isjumplevel", rowIndex);
    }

    /**
     * Refreshes materielinv for the new supply org and clears batchno and lot.
     */
    public static void changeSupplyOrg(IDataModel model, int changeIndex) {
        setMaterialInvInfo(changeIndex, model);
        model.setValue("batchno", null, changeIndex);
        model.setValue("lot", null, changeIndex);
    }

    /**
     * Works only on currentSelectIndex. It enables outwarehouseid when isstockallot is set and
     * locks it otherwise, then clears outwarehouseid and outlocation. outlocation stays locked
     * until changeOutWarehouse re-evaluates it for a new out warehouse.
     */
    public static void changeOutOrgunit(int changeIndex, int currentSelectIndex, IDataModel model, IFormView view) {
        Boolean isstock = (Boolean) model.getValue("isstockallot", currentSelectIndex);
        if (!isstock) {
            view.setEnable(Boolean.FALSE, currentSelectIndex, new String[] {"outwarehouseid"});
        } else {
            view.setEnable(Boolean.TRUE, currentSelectIndex, new String[] {"outwarehouseid"});
        }
        model.setValue("outwarehouseid", null, currentSelectIndex);
        model.setValue("outlocation", null, currentSelectIndex);
        view.setEnable(Boolean.FALSE, currentSelectIndex, new String[] {"outlocation"});
    }

    /**
     * 同组替代物料，用量比例等于之前输入
     */
    public static void changeUseratio(int changeIndex, int currentSelectIndex, IDataModel model, IFormView view,
                                      IPageCache pageCache) {
        // 单据是否开启新的用量比例计算逻辑
        boolean enableNewUseratio = Boolean.parseBoolean(ManuSysParameterUtil.getParamCacheVal("mmcconfig", "stock_enableNewUseratio","false"));
        // Only rows in a replacement plan pass their ratio on; other rows return without changes.
        DynamicObject rowReplacePlan = (DynamicObject) model.getValue("replaceplan", changeIndex);
        Long targetBillId = (Long) model.getValue("targetbillid", changeIndex);
        if (rowReplacePlan == null) {
            return;
        }
        BigDecimal useratio = (BigDecimal) model.getValue("useratio", changeIndex);
        // 父项物料用量比例
        BigDecimal fatherUseratio = ONEHUNDRED;
        // With the new logic, the edited ratio may not exceed the parent material's ratio; for
        // example, a parent at 60 rejects 70 with KDBizException before any row is touched.
        if (enableNewUseratio) {

            // 子项物料用量总和不能超过父项物料用量
            fatherUseratio = getFatherMaterialUseratio(changeIndex, model);
            if (useratio.compareTo(fatherUseratio) > 0) {
                String msg = ResManager.loadKDString("子组件使用比例不能超过父项物料的使用比例。",
                    "ManufstockTplEdit_45", "bd-mpdm-formplugin", new Object[0]);
                throw new KDBizException(msg);
            }
        }
        // Collects material id to new ratio for every row changed here, to seed the recursive pass
        // over child rows. Rows with the same material share one entry, and the last write wins.
        Map<Long,BigDecimal> material2UseratioMap = new HashMap<>(16);
        DynamicObject material = (DynamicObject) model.getValue("materialid", changeIndex);
        material2UseratioMap.put(material.getLong("id"),useratio);
        String pId = model.getValue("pid", changeIndex).toString();
        int priority = (int) model.getValue("priority", changeIndex);
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            // Siblings are rows other than the edited one with the same targetbillid, replace
            // plan, pid and priority. Each receives the edited ratio and has its quantities
            // rebuilt.
            if (replacePlan != null && changeIndex != i && entry.getLong("targetbillid") == targetBillId) {
                if (replacePlan.getPkValue().equals(rowReplacePlan.getPkValue()) && pId.equals(entry.getString("pid"))
                    && priority == entry.getInt("priority")) {

                    material = (DynamicObject) model.getValue("materialid", i);
                    material2UseratioMap.put(material.getLong("id"),useratio);

                    model.setValue("useratio", model.getValue("useratio", changeIndex), i);
                    // The flag is "true" only around each recompute and "false" after it.
                    pageCache.put(ISIGNORECHANGEMFTSTOCK, "true");
                    change4qtyRes("useratio", BigDecimal.ONE, model, i, currentSelectIndex, view);
                    pageCache.put(ISIGNORECHANGEMFTSTOCK, "false");

                }
            }
        }
        // Runs under both settings, and adds the parent row's new ratio to the map.
        changeParentUseratio(changeIndex, currentSelectIndex, model, view, pageCache,material2UseratioMap,fatherUseratio);
        // Only the new logic pushes ratios down to child rows, once per material collected above.
        if (enableNewUseratio){
            for (Map.Entry<Long, BigDecimal> longBigDecimalEntry : material2UseratioMap.entrySet()) {
                Long fatherMaterialid = longBigDecimalEntry.getKey();
                BigDecimal sumUseratio = longBigDecimalEntry.getValue();
                changeSonsMaterialUseratio(fatherMaterialid,sumUseratio,targetBillId,model,view,pageCache);
            }
        }
    }

    /**
     * Pushes a father material's ratio down to rows with the same targetbillid whose
     * parentmaterial is that material, and recurses for every row changed. Rows without a
     * replacement plan take the father ratio as is. Main replacement rows are grouped by replace
     * plan and share the father ratio in proportion to their current ratios. Each share is
     * computed from the group's remaining ratio and remaining sum, so rounding error lands on the
     * last row handled. The recursion ends at materials that are no row's parent material.
     */
    private static void changeSonsMaterialUseratio(Long fatherMaterialid, BigDecimal fatherUseratio,
                                                   Long targetBillId, IDataModel model, IFormView view, IPageCache pageCache) {
        logger.info("fatherMaterialid:{};\r\nfatherUseratio:{}"
                ,fatherMaterialid,fatherUseratio);
        Map<Long, BigDecimal> material2UseratioMap = new HashMap<>(16);
        Map<String, BigDecimal> compareStr2parentUseratioMap = new HashMap<>(16);
        Map<String, BigDecimal> compareStr2sumUseratioMap = new HashMap<>(16);
        Map<String, BigDecimal> key2curUseratioMap = new HashMap<>(16);
        Map<String, String> key2compareStrMap = new HashMap<>(16);
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject fahterMaterial =  (DynamicObject) model.getValue("parentmaterial", i);
            if (fahterMaterial!=null && fatherMaterialid.compareTo(fahterMaterial.getLong("id")) == 0 && entry.getLong("targetbillid") == targetBillId) {
                DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
                if (replacePlan==null){
                    DynamicObject material = (DynamicObject) model.getValue("materialid", i);
                    material2UseratioMap.put(material.getLong("id"),fatherUseratio);

                    model.setValue("useratio", fatherUseratio, i);
                    pageCache.put(ISIGNORECHANGEMFTSTOCK, "true");
                    change4qtyRes("useratio", BigDecimal.ONE, model, i, i, view);
                    pageCache.put(ISIGNORECHANGEMFTSTOCK, "false");
                }else {
                    String compareStr = replacePlan.getPkValue().toString();
                    String key = compareStr+"_"+entry.getString("pid")+"_"+entry.getInt("priority");
                    boolean ismainreplace =  (boolean)model.getValue("ismainreplace", i);
                    BigDecimal curUseratio = (BigDecimal) model.getValue("useratio", i);
                    // Only main replacement rows enter the sums. Keys combine plan pk, pid and
                    // priority, so rows with the same key count once in key2curUseratioMap, but
                    // each adds to the plan's sum.
                    if (ismainreplace){
                        compareStr2parentUseratioMap.put(compareStr,fatherUseratio);
                        BigDecimal sum = compareStr2sumUseratioMap.getOrDefault(compareStr, BigDecimal.ZERO);
                        compareStr2sumUseratioMap.put(compareStr,sum.add(curUseratio));
                        key2curUseratioMap.put(key,curUseratio);
                        key2compareStrMap.put(key,compareStr);
                    }
                }
            }
        }

        Map<String, BigDecimal> key2newUseratioMap = new HashMap<>(16);
        for (Map.Entry<String, String> stringStringEntry : key2compareStrMap.entrySet()) {
            String key = stringStringEntry.getKey();
            String compareStr = key2compareStrMap.get(key);
            BigDecimal curUseratio = key2curUseratioMap.get(key);
            BigDecimal sumUseratio = compareStr2sumUseratioMap.get(compareStr);
            BigDecimal curParentUseratio = compareStr2parentUseratioMap.get(compareStr);
            // A group whose remaining sum is zero is skipped, which avoids a divide by zero, and
            // its rows keep their ratios.
            if (sumUseratio.compareTo(BigDecimal.ZERO) == 0 ){
                continue;
            }
            // Example: father 100 and three main rows at 1 in one plan. The first gets 1 × 100 / 3
            // = 33.33, leaving 66.67 over a sum of 2. The second gets 1 × 66.67 / 2 = 33.34 (half
            // up from 33.335), leaving 33.33 over 1. The last gets 33.33, for a total of 100.00.
            // HashMap order decides which row takes the remainder.
            BigDecimal newUseratio = curUseratio
                .multiply(curParentUseratio)
                .divide(sumUseratio, 2, RoundingMode.HALF_UP);
            compareStr2parentUseratioMap.put(compareStr,curParentUseratio.subtract(newUseratio));
            compareStr2sumUseratioMap.put(compareStr,sumUseratio.subtract(curUseratio));
            key2newUseratioMap.put(key,newUseratio);
        }
        // Applies new ratios to every row with this parent material and a matching key, including
        // non-main rows that share a main row's plan, pid and priority.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            if (entry.getLong("targetbillid") == targetBillId) {
                DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
                if (replacePlan!=null){
                    DynamicObject parentMaterial = (DynamicObject)model.getValue("parentmaterial", i);
                    if (parentMaterial==null || parentMaterial.getLong("id") != fatherMaterialid){
                        continue;
                    }
                    String compareStr = replacePlan.getPkValue().toString();
                    String key = compareStr+"_"+entry.getString("pid")+"_"+entry.getInt("priority");
                    BigDecimal newUseratio = key2newUseratioMap.get(key);
                    if (newUseratio == null) {
                        continue;
                    }
                    DynamicObject material = (DynamicObject) model.getValue("materialid", i);
                    pageCache.put(ISIGNORECHANGEMFTSTOCK,"true");

                    material2UseratioMap.put(material.getLong("id"),newUseratio);
                    model.setValue("useratio", newUseratio, i);
                    change4qtyRes("useratio", BigDecimal.ONE, model, i, i, view);
                    pageCache.put(ISIGNORECHANGEMFTSTOCK, "false");
                }
            }
        }
        logger.info("material2UseratioMap:{}\r\nkey2newUseratioMap:{}",
            material2UseratioMap,key2newUseratioMap);

        // Each changed child material becomes the father of the next level.
        for (Map.Entry<Long, BigDecimal> longBigDecimalEntry : material2UseratioMap.entrySet()) {
            Long materialid = longBigDecimalEntry.getKey();
            BigDecimal sumUseratio = longBigDecimalEntry.getValue();
            changeSonsMaterialUseratio(materialid,sumUseratio,targetBillId,model,view,pageCache);
        }
    }

    /**
     * Returns the ratio of the first row, in grid order, whose material is this row's
     * parentmaterial within the same targetbillid. Falls back to 100 when the row has no parent
     * material or product, when the parent material is the product itself, or when no row matches.
     */
    private static BigDecimal getFatherMaterialUseratio(int changeIndex, IDataModel model) {
        BigDecimal parentUseratio = ONEHUNDRED;

        // 子项物料用量总和不能超过父项物料用量
        DynamicObject parentMaterial =  (DynamicObject) model.getValue("parentmaterial", changeIndex);
        DynamicObject productid =  (DynamicObject) model.getValue("productid", changeIndex);
        Long targetBillId = (Long)model.getValue("targetbillid", changeIndex);
        if (parentMaterial != null && productid!=null){
            long parentMaterialid = parentMaterial.getLong("id");
            long productidLong = productid.getLong("id");
            if (parentMaterialid != productidLong) {
                DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
                for (DynamicObject entryRow : entryEntity) {
                    DynamicObject currentMaterial = entryRow.getDynamicObject("materialid");
                    Long currentTargetBillId = entryRow.getLong("targetbillid");
                    if (currentMaterial == null || parentMaterialid != currentMaterial.getLong("id")) {
                        continue;
                    } else if(targetBillId.compareTo(currentTargetBillId)!=0){
                        continue;
                    }
                    parentUseratio = entryRow.getBigDecimal("useratio");
                    break;
                }
            }
        }
        return parentUseratio;
    }

    /**
     * Recomputes the parent row of a replacement-plan row from its children. The parent is the row
     * whose pk equals the edited row's pid. Children are rows with the same replace plan and pid,
     * and only the first row of each priority adds its ratio. Only rows with a replace plan and
     * the same targetbillid are searched, and nothing happens for pid "0" or when no parent is
     * found.
     */
    private static void changeParentUseratio(int changeIndex, int currentSelectIndex, IDataModel model, IFormView view,
                                             IPageCache pageCache, Map<Long,BigDecimal> material2UseratioMap,BigDecimal fatherUseratio) {
        // 单据是否开启新的用量比例计算逻辑
        boolean enableNewUseratio = Boolean.parseBoolean(ManuSysParameterUtil.getParamCacheVal("mmcconfig", "stock_enableNewUseratio","false"));
        DynamicObject rowReplacePlan = (DynamicObject) model.getValue("replaceplan", changeIndex);
        Long targetBillId = (Long) model.getValue("targetbillid", changeIndex);
        if (rowReplacePlan == null) {
            return;
        }
        String pId = model.getValue("pid", changeIndex).toString();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        if (pId.equals("0")) {
            return;
        }
        BigDecimal childUseratio = BigDecimal.ZERO;
        int parentIndex = -1;
        List<Integer> childList = new ArrayList<>();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            if (replacePlan != null && entry.getLong("targetbillid") == targetBillId) {
                if (entry.getPkValue().toString().equals(pId)) {
                    parentIndex = i;
                }
                if (replacePlan.getPkValue().equals(rowReplacePlan.getPkValue()) && pId.equals(entry.getString("pid"))) {
                    boolean isUsed = false;
                    Integer childPriority = entry.getInt("priority");
                    for (int j = 0; j < childList.size(); j++) {
                        if (childPriority.equals(childList.get(j))) {
                            isUsed = true;
                        }
                    }
                    if (!isUsed) {
                        childUseratio = childUseratio.add(entry.getBigDecimal("useratio"));
                        childList.add(childPriority);
                    }
                }
            }
        }
        if (parentIndex == -1) {
            return;
        }

        // 有父项物料的使用比例，输入的使用比例小于 父项物料
        BigDecimal useratio = BigDecimal.ZERO;
        // The new logic gives the parent the father ratio less the children's sum, and the old
        // logic gives 100; under either, a sum above the limit gives zero. Example with the new
        // logic: father 100 and children at priorities 1 and 2 with 30 each give 100 − 60 = 40.
        if ((enableNewUseratio &&  childUseratio.compareTo(fatherUseratio) <= 0)
                ||(!enableNewUseratio &&  childUseratio.compareTo(ONEHUNDRED) <= 0)) {
            if (enableNewUseratio){
                useratio = fatherUseratio.subtract(childUseratio);
            }else {
                useratio = ONEHUNDRED;
            }
            model.setValue("useratio", useratio, parentIndex);
            pageCache.put(ISIGNORECHANGEMFTSTOCK, "true");
            change4qtyRes("useratio", BigDecimal.ONE, model, parentIndex, changeIndex, view);
            // The parent row's own same-priority siblings get the same value and are added to the
            // map.
            changeParentUseratioByChild(parentIndex,useratio,model,view,pageCache,material2UseratioMap);
        } else {
            pageCache.put(ISIGNORECHANGEMFTSTOCK, "true");
            model.setValue("useratio", 0, parentIndex);
            change4qtyRes("useratio", BigDecimal.ONE, model, parentIndex, changeIndex, view);
            changeParentUseratioByChild(parentIndex,BigDecimal.ZERO,model,view,pageCache,material2UseratioMap);
        }
        // The parent material's map entry is its new ratio, which is 0 in the over-limit case
        // because useratio stays zero there.
        DynamicObject material = (DynamicObject) model.getValue("materialid", parentIndex);
        material2UseratioMap.put(material.getLong("id"),useratio);


        pageCache.put(ISIGNORECHANGEMFTSTOCK, "false");
    }

    /**
     * Copies the given ratio to every other row with the same targetbillid, replace plan, pid and
     * priority as row currentIndex. It rebuilds their quantities and records each material's new
     * ratio in material2UseratioMap. The childUseratio argument holds the value to copy, which the
     * caller computes for the parent row.
     */
    private static void changeParentUseratioByChild(int currentIndex,BigDecimal childUseratio,
                                                    IDataModel model, IFormView view,
                                                    IPageCache pageCache, Map<Long,BigDecimal> material2UseratioMap) {
        DynamicObject rowReplacePlan = (DynamicObject) model.getValue("replaceplan", currentIndex);
        Long targetBillId = (Long) model.getValue("targetbillid", currentIndex);
        if (rowReplacePlan == null) {
            return;
        }
        String pId = model.getValue("pid", currentIndex).toString();
        int priority = (int) model.getValue("priority", currentIndex);
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            if (replacePlan != null && currentIndex != i && entry.getLong("targetbillid") == targetBillId) {
                if (replacePlan.getPkValue().equals(rowReplacePlan.getPkValue()) && pId.equals(entry.getString("pid"))
                    && priority == entry.getInt("priority")) {
                    model.setValue("useratio", childUseratio, i);
                    DynamicObject material = (DynamicObject) model.getValue("materialid", i);
                    material2UseratioMap.put(material.getLong("id"),childUseratio);

                    pageCache.put(ISIGNORECHANGEMFTSTOCK, "true");
                    change4qtyRes("useratio", BigDecimal.ONE, model, i, currentIndex, view);
                    pageCache.put(ISIGNORECHANGEMFTSTOCK, "false");
                }
            }
        }
    }

    /**
     * Entry point for edits of quantity-related fields: once checkEntryMust passes, the
     * lower-cased key goes to change4qtyRes. For wastagerateformula, newObj is not a number, so
     * newDecimal stays BigDecimal.ONE, which getDemandQty does not read for that field.
     */
    public static void changeScrap(String key, Object newObj, int changeIndex, int currentSelectIndex, IFormView view,
            IDataModel model, IPageCache pageCache) {
        BigDecimal newDecimal = BigDecimal.ONE;
        if (!key.equals("wastagerateformula")) {
            newDecimal = (BigDecimal) newObj;
        }
        // 先校验必录项
        if (checkEntryMust(key.toLowerCase(), changeIndex, view, model)) {
            pageCache.put(ISIGNORECHANGEMFTSTOCK, "true");
            change4qtyRes(key.toLowerCase().trim(), newDecimal, model, changeIndex, currentSelectIndex, view);
        }
    }

    /**
     * Checks material, unit and qtytype of the row in that order, showing a tip and returning
     * false at the first one missing. The unit and qtytype failures also clear the edited field;
     * the material failure does not.
     */
    private static boolean checkEntryMust(String field, int currentRow, IFormView view, IDataModel model) {
        // 组件编码是必录的
        DynamicObject mtfmaterial = (DynamicObject) model.getValue("materialid", currentRow);
        if (mtfmaterial == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入“组件编码”。", "ManufstockPropertyChangeUtils_4",
                    "bd-mpdm-business", new Object[0]));
            return false;
        }

        DynamicObject unit = (DynamicObject) model.getValue("materialunitid", currentRow);
        if (unit == null) {
            view.showTipNotification(
                    ResManager.loadKDString("分录的“基本单位”为空。", "ManufstockPropertyChangeUtils_1", "bd-mpdm-business",
                            new Object[0]));
            model.setValue(field, null, currentRow);
            return false;
        }
        String qtyType = (String) model.getValue("qtytype", currentRow);
        if (StringUtils.isEmpty(qtyType)) {
            view.showTipNotification(
                    ResManager.loadKDString("请填写“用量类型”。", "ManufstockPropertyChangeUtils_2", "bd-mpdm-business",
                            new Object[0]));
            model.setValue(field, null, currentRow);
            return false;
        }
        return true;
    }

    /**
     * Uses only the selected row. overissuecontrl "B" recomputes extraratioqty and lackraitioqty
     * from the stored percentages. "A" resets them through clearLimitQty, whose key here does not
     * match "iscannegative", so actissueqty stays. cansendqty is recomputed in every case.
     */
    public static void changeOverissueContrl(Object newObj, int changeIndex, int currentSelectIndex, IFormView view,
            IDataModel model, IPageCache pageCache) {
        String overfield = (String) model.getValue("overissuecontrl", currentSelectIndex);
        if ("B".equals(overfield)) {
            pageCache.put(ISIGNORECHANGEMFTSTOCK, "true");
            // 计算超发、欠发数量
            calHighQty(currentSelectIndex, model, view, true);
            calLowQty(currentSelectIndex, model, view, true);
        } else if ("A".equals(overfield)) {
            // 重新刷新一下，最高最低数量
            clearLimitQty(currentSelectIndex, currentSelectIndex, "overissuecontrlfield", model, view);
        }
        aculCanSendQty(currentSelectIndex, model, true);

    }

    /**
     * Resets the over- and under-issue settings of row changeIndex. Percentages become zero, both
     * limit quantities equal demand (demand 80 gives 80 and 80), and overissuecontrl becomes "A";
     * lockLimitQty then reapplies the iscannegative rules. Only a key of "iscannegative" also
     * rewrites actissueqty: demand when the flag is set, zero otherwise. cansendqty always
     * follows, while unissueqty, useqty and wipqty follow only when the row has an order entry.
     */
    public static void clearLimitQty(int changeIndex, int currentSelectIndex, String key, IDataModel model,
            IFormView view) {
        Object demandqty = model.getValue("demandqty", changeIndex);
        model.setValue("issinhighlimit", BigDecimal.ZERO, changeIndex);
        model.setValue("extraratioqty", demandqty, changeIndex);
        model.setValue("issinlowlimit", BigDecimal.ZERO, changeIndex);
        model.setValue("lackraitioqty", demandqty, changeIndex);
        model.setValue("overissuecontrl", "A", changeIndex);
        boolean isShow = false;
        lockLimitQty(changeIndex, currentSelectIndex, model, view);
        if (key.equals("iscannegative")) {
            if ((boolean) model.getValue("iscannegative", changeIndex)) {
                model.setValue("actissueqty", model.getValue("demandqty", changeIndex), changeIndex);
            } else {
                model.setValue("actissueqty", BigDecimal.ZERO, changeIndex);
            }
        }
        aculCanSendQty(changeIndex, model, isShow);
        DynamicObject stockEntry = model.getEntryRowEntity(ENTRYENTITY, changeIndex);
        DynamicObject orderEntry = (DynamicObject) model.getValue("orderentryid", changeIndex);
        if (orderEntry == null) {
            return;
        }
        DynamicObject transactiontype = (DynamicObject) model.getValue("transactiontypeid", changeIndex);
        model.setValue("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry), changeIndex);
        model.getDataEntityType().getName();
        String ordername = "pom_mftorder";
        stockEntry.set("useqty", MPDMMftGenStocksUtils.aculUseQty(stockEntry, orderEntry.getPkValue(), transactiontype,
                ordername));
        model.setValue("useqty", stockEntry.get("useqty"), changeIndex);
        stockEntry.set("wipqty", MPDMMftGenStocksUtils.aculWIPQty(stockEntry));
        model.setValue("wipqty", stockEntry.get("wipqty"), changeIndex);
    }

    /**
     * A new quantity type resets the ratio to 0/1 and zeroes the quantities. A denominator of 1,
     * not 0, keeps calculateStandQty from throwing on the next recompute.
     */
    public static void changeQtyType(IDataModel model, int changeIndex) {
        model.setValue("qtydenominator", BigDecimal.ONE, changeIndex);
        model.setValue("qtynumerator", BigDecimal.ZERO, changeIndex);
        model.setValue("standqty", BigDecimal.ZERO, changeIndex);
        model.setValue("demandqty", BigDecimal.ZERO, changeIndex);
        model.setValue("unissueqty", BigDecimal.ZERO, changeIndex);
        model.setValue("useqty", BigDecimal.ZERO, changeIndex);
        model.setValue("wipqty", BigDecimal.ZERO, changeIndex);
    }

    // 判断这一行是否是当前行
    public static boolean getIsShow(int currentIndex, IFormView view) {
        // A row counts only when it is the first selected row; -1 is rejected, so an empty
        // selection never matches.
        if (currentIndex == getSelectEntryRowIndex(view) && currentIndex != -1) {
            return true;
        }
        return false;
    }

    /**
     * Derives issinlowlimit back from a typed lackraitioqty. A quantity above demand resets the
     * percentage to zero and the quantity to demand. Zero demand computes nothing and shows a tip
     * only when parentid is 0. Example: demand 200 and lack 150 give 1 − 0.7500 = 0.2500, and ×
     * 100 = 25.0000.
     */
    public static void calLowLimit(int currentSelectIndex, IDataModel model, IFormView view) {
        BigDecimal demandQty = ((BigDecimal) model.getValue("demandqty", currentSelectIndex));
        BigDecimal lowQty = (BigDecimal) model.getValue("lackraitioqty", currentSelectIndex);
        if (lowQty.compareTo(demandQty) > 0) {
            model.setValue("issinlowlimit", BigDecimal.ZERO, currentSelectIndex);
            model.setValue("lackraitioqty", demandQty, currentSelectIndex);
        } else if (demandQty.compareTo(BigDecimal.ZERO) == 0) {
            Long parentId = (Long) model.getValue("parentid", currentSelectIndex);
            if (parentId.longValue() == 0l) {
                view.showTipNotification(
                        ResManager.loadKDString("“需求基本数量”不能为零。", "ManufstockPropertyChangeUtils_5",
                                "bd-mpdm-business", new Object[0]));
            }
        } else {
            // 计算百分比
            BigDecimal issinlowlimit = BigDecimal.ONE.subtract(lowQty.divide(demandQty, 4, RoundingMode.HALF_UP)).multiply(ONEHUNDRED);
            model.setValue("issinlowlimit", issinlowlimit, currentSelectIndex);
        }
    }

    /**
     * Stores the warehouse, clears location and re-evaluates location editability for the new
     * warehouse.
     */
    public static void changeWarehouse(Object newObj, int currentSelectIndex, IDataModel model, IFormView view) {
        model.setValue("warehouseid", newObj, currentSelectIndex);
        model.setValue("location", null, currentSelectIndex);
        lockLocationField(newObj, currentSelectIndex, model, view);
    }

    /**
     * Stores the out warehouse, clears outlocation and re-evaluates its editability for the new
     * warehouse.
     */
    public static void changeOutWarehouse(Object newObj, int currentSelectIndex, IDataModel model, IFormView view) {
        model.setValue("outwarehouseid", newObj, currentSelectIndex);
        model.setValue("outlocation", null, currentSelectIndex);
        lockOutLocationField(newObj, currentSelectIndex, model, view);

    }

    /**
     * 对输入的批号进行处理，将全角空格转为半角空格并清除首尾空格。
     */
    public static void changeBatchNo(Object newObj, int changeIndex, int currentSelectIndex, IDataModel model,
            IFormView view, IPageCache pageCache) {
        // The flag is "true" while batchno and lot are rewritten and "false" afterwards.
        pageCache.put(ISIGNORECHANGEMFTSTOCK, "true");
        DynamicObject stockEntry = model.getEntryRowEntity(ENTRYENTITY, changeIndex);
        // The batch number is read from the row object, not from newObj.
        String lotnumber = stockEntry.getString("batchno");
        if (lotnumber != null) {
            lotnumber = lotnumber.replaceAll("\u3000", " ").trim();
            model.setValue("batchno", lotnumber, changeIndex);
        }
        // lot is cleared on every batch-number edit, including when batchno is null.
        model.setValue("lot", null, changeIndex);
        pageCache.put(ISIGNORECHANGEMFTSTOCK, "false");
    }

}
