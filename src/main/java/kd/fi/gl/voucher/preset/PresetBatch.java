/*
 * Buffers entry rows for one preset batch, limited to a single organisation/account-table group
 * and a row cap, together with the shortcut keys and finished voucher heads for those rows.
 * nextVoucher and uploadLastVoucher move a head into the map once all of its voucher's rows have
 * been seen. reset clears the buffers between batches but keeps the current voucher's head and
 * group.
 */
package kd.fi.gl.voucher.preset;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;

public class PresetBatch {

    /**
     * 包含该批所有缓存参数值，由凭证分录ID定位
     */
    private Table<Long, PresetType, PresetCashFlowItemParam> paramTable;

    /**
     * 该批已定位的凭证对象
     */
    private Map<Long, VoucherHead> processVoucherHeadMap;

    /**
     * 用于批量写入的数据
     */
    private List<Row> processRowList;

    private BatchGroup batchGroup;

    private VoucherHead lastVoucherHead;

    private int batchSize;

    protected static PresetBatch create(int batchSize) {
        PresetBatch batch = new PresetBatch();
        // Two columns, one for each PresetType.
        batch.paramTable = HashBasedTable.create(batchSize, 2);
        batch.processVoucherHeadMap = new HashMap<>(batchSize);
        batch.processRowList = new ArrayList<>(batchSize);
        batch.batchSize = batchSize;
        return batch;
    }

    protected Table<Long, PresetType, PresetCashFlowItemParam> getParamTable() {
        return paramTable;
    }

    protected Map<Long, VoucherHead> getProcessVoucherHeadMap() {
        return processVoucherHeadMap;
    }

    protected List<Row> getProcessRowList() {
        return processRowList;
    }

    protected BatchGroup getBatchGroup() {
        return batchGroup;
    }

    protected VoucherHead getLastVoucherHead() {
        return lastVoucherHead;
    }

    /**
     * 根据凭证头状态值标记该行是否能成功加入
     * 如果发现新的组别或者数量达到上限，返回false
     */
    protected boolean tryAddRow(VoucherHead voucherHead, Row row) {
        // 如果分组成员未初始化，将该行信息加入
        if (batchGroup == null) {
            // After a reset that cleared the group, the first row defines the group.
            batchGroup = new BatchGroup();
            batchGroup.setOrgId(voucherHead.getOrgId());
            batchGroup.setAccTabId(voucherHead.getAccTabId());
            processRowList.add(row);
            return true;
        }
        // 如果数量达到上限，或组别校验不通过，返回false，否则成功添加数据到待处理列表并返回true
        if (!batchGroup.sameGroup(voucherHead.getOrgId(), voucherHead.getAccTabId())
                || processRowList.size() > batchSize) {
            // The row is refused when its org or account table differs, or once the list already
            // holds more than batchSize rows; a refused row is not added.
            return false;
        } else {
            processRowList.add(row);
            return true;
        }
    }

    /**
     * Adds a row without group or size checks; used after reset for the row that was refused.
     */
    protected void addRow(Row row) {
        processRowList.add(row);
    }

    /**
     * 批次处理结束，清空
     */
    protected void reset() {
        // The head map is cleared but lastVoucherHead is kept, so a voucher split across batches
        // carries into the next one.
        processVoucherHeadMap.clear();
        processRowList.clear();
        paramTable.clear();
        // After uploadLastVoucher no head remains, so the group is cleared and the next tryAddRow
        // sets it again.
        if (lastVoucherHead == null) {
            batchGroup = null;
        } else {
            if (batchGroup == null) {
                batchGroup = new BatchGroup();
            }
            batchGroup.setOrgId(lastVoucherHead.getOrgId());
            batchGroup.setAccTabId(lastVoucherHead.getAccTabId());
        }
    }

    /**
     * 指到下一封凭证
     */
    protected boolean nextVoucher(VoucherHead voucherHead) {
        // Returns true for the first voucher and on every id change; the previous head goes into
        // the map only when it is replaced.
        if (lastVoucherHead == null) {
            lastVoucherHead = voucherHead;
            return true;
        } else {
            if (lastVoucherHead.getId() != voucherHead.getId()) {
                processVoucherHeadMap.put(lastVoucherHead.getId(), lastVoucherHead);
                lastVoucherHead = voucherHead;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Puts the current head into the map at the end of input so that its voucher parameter gets
     * built.
     */
    protected void uploadLastVoucher() {
        if (lastVoucherHead != null) {
            processVoucherHeadMap.put(lastVoucherHead.getId(), lastVoucherHead);
            lastVoucherHead = null;
        }
    }
}
