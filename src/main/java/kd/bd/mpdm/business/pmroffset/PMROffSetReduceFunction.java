/*
 * Group reducer that turns one group of rows into offset allocation rows. Rows of type biz carry a
 * signed business quantity, and every other row is a consumption detail with its remaining
 * quantity. Non-zero business rows are split by sign and, like the details, sorted by orderindex.
 * Positive quantities are then spread greedily over the details in that order, while each negative
 * quantity is written as a negative amount against the first detail. A business quantity larger
 * than all remaining detail quantity leaves the excess unallocated, with no output for it.
 */
package kd.bd.mpdm.business.pmroffset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * PMR关联抵扣 Reduce函数
 *
 */
public class PMROffSetReduceFunction extends ReduceGroupFunctionWithCollector {
    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(PMROffSetReduceFunction.class);

    // osId、osEntryId、deductQty、bizEntryId、bizSeq、osBillNo、lockKey
    private static final RowMeta RESULT_ROW_META = new RowMeta(new Field[]{
            new Field("osId", DataType.LongType),
            new Field("osEntryId", DataType.LongType),
            new Field("deductQty", DataType.BigDecimalType),
            new Field("bizEntryId", DataType.LongType),
            new Field("bizSeq", DataType.IntegerType),
            new Field("osBillNo", DataType.StringType),
            new Field("lockKey", DataType.StringType)});

    /**
     * Output columns are read from this schema, so its field order must match the arrays collected
     * in reducePositive and reduceNegative.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return RESULT_ROW_META;
    }

    /**
     * 按分组计算抵扣结果
     * 正数业务量：按顺序抵扣明细余量
     * 负数业务量：退回到第一条明细
     */
    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        // {entryId, seq, qty, orderindex, lockKey}
        List<Object[]> posBizRows = new ArrayList<>(4);
        List<Object[]> negBizRows = new ArrayList<>(4);

        // {entryId, qty, billno, orderindex, osEntryId}
        List<Object[]> osRows = new ArrayList<>(4);
        // 分类
        while (iterator.hasNext()) {
            Row row = iterator.next();
            // Any type other than biz, null included, is treated as a detail row.
            String type = row.getString("type");

            if ("biz".equals(type)) {
                BigDecimal qty = row.getBigDecimal("qty");
                // Null and zero quantities are dropped, so a group holding only such business rows
                // produces nothing.
                if (qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {
                    // {entryId, seq, qty, orderindex, lockKey}
                    Object[] bizRow = {row.getLong("entryId"), row.getInteger("seq"), qty, row.getInteger("orderindex"),
                            row.getString("lockKey")};
                    if (qty.signum() > 0) {
                        posBizRows.add(bizRow);
                    } else {
                        negBizRows.add(bizRow);
                    }
                }
            } else {
                // {entryId, qty, billno, orderindex, osEntryId}
                osRows.add(new Object[]{row.getLong("entryId"), row.getBigDecimal("qty"), row.getString("billno"),
                        row.getInteger("orderindex"), row.getLong("osEntryId")});
            }
        }

        // Without details there is nothing to deduct from or return to, and without business rows
        // nothing to allocate.
        if (osRows.isEmpty() || (posBizRows.isEmpty() && negBizRows.isEmpty())) {
            return;
        }

        // 按照orderindex排序
        osRows.sort((o1, o2) -> ((Integer) o1[3]).compareTo((Integer) o2[3]));

        // 先处理正数
        if (!posBizRows.isEmpty()) {
            // Sorting both sides by orderindex fixes which business row consumes which detail
            // first.
            posBizRows.sort((o1, o2) -> ((Integer) o1[3]).compareTo((Integer) o2[3]));
            reducePositive(posBizRows, osRows, collector);
        }

        // 再处理负数
        if (!negBizRows.isEmpty()) {
            negBizRows.sort((o1, o2) -> ((Integer) o1[3]).compareTo((Integer) o2[3]));
            reduceNegative(negBizRows, osRows, collector);
        }
    }

    /**
     * 处理正数业务量
     * 逻辑：(1)有业务抵扣量(2)明细是否有余量，有余量就抵扣
     */
    private void reducePositive(List<Object[]> bizRows, List<Object[]> osRows, Collector collector) {
        // The detail cursor is shared across business rows, so each row continues where the
        // previous one stopped. Example: details with 5 and 3 remaining and business rows +4 then
        // +6 give (detail1, 4, row1), (detail1, 1, row2) and (detail2, 3, row2), leaving 2 of row2
        // unallocated.
        int osIndex = 0;

        for (Object[] bizRow : bizRows) {
            Long bizEntryId = (Long) bizRow[0];
            int bizSeq = (Integer) bizRow[1];
            BigDecimal remainBizQty = (BigDecimal) bizRow[2];
            String lockKey = (String) bizRow[4];

            // 逐个明细抵扣
            while (osIndex < osRows.size() && remainBizQty.compareTo(BigDecimal.ZERO) > 0) {
                // {osId, remainQty, billNo, orderindex, osEntryId}
                Object[] osRow = osRows.get(osIndex);
                // The detail's entryId column is emitted as osId and its osEntryId column as
                // osEntryId.
                Long osId = (Long) osRow[0];
                BigDecimal osRemainQty = (BigDecimal) osRow[1];
                String osBillNo = (String) osRow[2];
                Long osEntryId = (Long) osRow[4];

                // Details with a null or non-positive remainder are passed over without output.
                if (osRemainQty == null || osRemainQty.compareTo(BigDecimal.ZERO) <= 0) {
                    osIndex++;
                    continue;
                }

                // 计算抵扣量
                BigDecimal deductQty = remainBizQty.min(osRemainQty);

                // 输出抵扣结果 {osId, osEntryId, deductQty, bizEntryId, bizSeq, osBillNo, lockKey}
                collector.collect(new Object[]{osId, osEntryId, deductQty, bizEntryId, bizSeq, osBillNo, lockKey});

                // 更新剩余量
                remainBizQty = remainBizQty.subtract(deductQty);
                // The reduced remainder is written back into the shared array so the next business
                // row sees it.
                osRow[1] = osRemainQty.subtract(deductQty);

                // 如果当前明细已无余量，移到下一条
                if (((BigDecimal) osRow[1]).compareTo(BigDecimal.ZERO) <= 0) {
                    osIndex++;
                }
            }

        }
    }

    /**
     * 处理负数业务量
     * 逻辑：(1)有业务抵扣量 (2)直接取第一条明细，把数量加回去
     */
    private void reduceNegative(List<Object[]> bizRows, List<Object[]> osRows, Collector collector) {
        // 所有负数业务量都操作第一条明细（即 osRows 第一项）
        int osIndex = 0;

        for (Object[] bizRow : bizRows) {
            Long bizEntryId = (Long) bizRow[0];
            int bizSeq = (Integer) bizRow[1];
            BigDecimal remainAbsQty = ((BigDecimal) bizRow[2]).abs(); // 取绝对值
            String lockKey = (String) bizRow[4];

            // 直接把当前负数业务量全部“抵扣”到第一条明细
            Object[] osRow = osRows.get(osIndex);
            Long osId = (Long) osRow[0];
            String osBillNo = (String) osRow[2];
            Long osEntryId = (Long) osRow[4];

            BigDecimal negativeDeduct = remainAbsQty.negate(); // 负数，等效于退回

            // {osId, osEntryId, deductQty, bizEntryId, bizSeq, osBillNo, lockKey}
            collector.collect(new Object[]{osId, osEntryId, negativeDeduct, bizEntryId, bizSeq, osBillNo, lockKey});

            // 更新剩余量（虽然通常不再使用）
            BigDecimal osRemainQty = (BigDecimal) osRow[1];
            // A null remainder is treated as zero before the returned amount is added.
            osRow[1] = osRemainQty == null ? BigDecimal.ZERO.add(remainAbsQty) : osRemainQty.add(remainAbsQty);
        }
    }
}
