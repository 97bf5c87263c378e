/*
 * Assigns voucher numbers (billno) at submit time. Vouchers whose recorded status is missing or
 * "A" are grouped by org. Each org's code rule is fetched, its vouchers are grouped again by the
 * key from VoucherNumberUtils, and numbers are requested in batches. Numbers that already exist
 * are requested again through recursion, with a limit on the number of rounds.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.voucher.util.VoucherNumberUtils;

public class VchSubmitNumberService {

    private static final Log LOG = LogFactory.getLog(VchSubmitNumberService.class);

    protected void setSubmitNumber(DynamicObject[] vchDyns, Map<Long, String> vchIdStatusMap){
        // 只保留状态未记录或状态为A的凭证
        List<DynamicObject> tempVchDynList = getTempVchDynList(vchDyns, vchIdStatusMap);

        // 按公司分组
        Map<Long, List<DynamicObject>> tempVchDynListGroupByOrgId = groupByOrgId(tempVchDynList);

        // 逐个公司处理
        for (Map.Entry<Long,List<DynamicObject>> entry : tempVchDynListGroupByOrgId.entrySet()) {
            Long orgId = entry.getKey();
            List<DynamicObject> vchDynList = entry.getValue();

            setSubmitNumberWithOrgId(orgId, vchDynList);
        }

    }

    /**
     * vchIdStatusMap is keyed by voucher id. A voucher with no entry, or with status "A" in any
     * case, is kept; vouchers with any other status, such as "B", are left untouched.
     */
    private List<DynamicObject> getTempVchDynList(DynamicObject[] vchDyns, Map<Long, String> vchIdStatusMap){
        return Arrays.stream(vchDyns)
                .filter(x-> {
                    String vchStatus = vchIdStatusMap.get(x.getLong("id"));
                    return vchStatus == null
                            || vchStatus.equalsIgnoreCase("A");
                })
                .collect(Collectors.toList());
    }

    private Map<Long,List<DynamicObject>> groupByOrgId(List<DynamicObject> tempVchDynList){
        return tempVchDynList.stream()
                .collect(Collectors.groupingBy(x-> x.getLong("org.id")));
    }

    private void setSubmitNumberWithOrgId(Long orgId, List<DynamicObject> vchDynList){
        // 获取编码规则
        CodeRuleInfo codeRuleInfo = VoucherNumberUtils.getCodeRuleInfo(orgId);

        // codeRuleInfo为Null时跳过
        if (codeRuleInfo != null) {
            // If the rule has no condition entries, the first round numbers only vouchers with a
            // blank billno. Otherwise every voucher in the group is renumbered, including those
            // that already carry a number.
            final boolean onlySetNoNumberVch = codeRuleInfo.getConditionEntry().isEmpty();

            // 按编码规则条件字段分别批量调用编码规则
            Map<String, List<DynamicObject>> vchDynListGroupByBasis = vchDynList.stream()
                    .collect(Collectors.groupingBy(VoucherNumberUtils::getGroupByInfos));

            for (Map.Entry<String, List<DynamicObject>> entry : vchDynListGroupByBasis.entrySet()) {
                LOG.info("vchsubmitsetnum_basis_" + entry.getKey());

                // 生成并设置编码
                batchSetNumber(orgId, entry.getKey(), entry.getValue(), onlySetNoNumberVch, 0);
            }
        }
    }

    private void batchSetNumber(Long orgId, String groupByKey,
                                List<DynamicObject> vchDynList,
                                boolean onlySetNoNumberVch,
                                int recursiveIndex) {

        // The first call passes 0 and each retry adds one, so the exception is thrown at index 11.
        // That allows at most 11 batch requests per group.
        if (recursiveIndex > 10) {
            throw new KDBizException(ResManager.loadKDString(
                    "重复10次仍未找到合适的编码，编码规则最大号可能存在异常，请联系系统管理员解决。",
                    "VchSubmitNumberService_0",
                    GLApp.instance.oppluginModule(),
                    new Object[0]));
        }

        List<DynamicObject> setNumVchDynList;
        if (onlySetNoNumberVch) {
            setNumVchDynList = vchDynList.stream()
                    .filter(x-> StringUtils.isBlank(x.getString("billno")))
                    .collect(Collectors.toList());
        } else {
            // 复制列表
            setNumVchDynList = new ArrayList<>(vchDynList);
        }

        // 不存在设置编码的凭证时，返回
        if (setNumVchDynList.isEmpty()) {
            return;
        }

        // The first voucher serves as the template for the code rule. Its billno is cleared and
        // its status set to "B" before the request, and batchNumber then gets exactly as many
        // numbers as the list holds.
        DynamicObject vchDyn = setNumVchDynList.get(0);
        // 设置为B已提交状态，批量编码
        vchDyn.set("billno", "");
        vchDyn.set("billstatus", "B");
        String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("gl_voucher", vchDyn, orgId.toString(), setNumVchDynList.size());

        // 限制凭证号长度不超30
        if (batchNumber[0].length() > 30) {
            throw new KDBizException(
                    ResManager.loadKDString(
                            "凭证号长度不允许超过30位，请检查编码规则配置。",
                            "VoucherSaveValidator_2",
                            GLApp.instance.oppluginModule(),
                            new Object[0]));
        }

        LOG.info("vchsubmitsetnum_nums_" + Arrays.toString(batchNumber));

        // 批量赋值
        int numSize = Math.min(batchNumber.length, setNumVchDynList.size());
        for (int i = 0; i < numSize; i++) {
            setNumVchDynList.get(i).set("billno", batchNumber[i]);
        }

        // 编码已存在的凭证重新编码
        List<DynamicObject> numberExistsVchDynList = VoucherNumberUtils.getExistsNumberVouchers(groupByKey, setNumVchDynList);
        if (!numberExistsVchDynList.isEmpty()) {
            recursiveIndex++;
            batchSetNumber(orgId, groupByKey, numberExistsVchDynList, false, recursiveIndex);
        }
    }

    /**
     * Expects a key of exactly four parts joined by "_": org, booktype, voucher type master id and
     * period. Any other part count returns null, and a non-numeric part throws
     * NumberFormatException. The filter matches only vouchers in status B or C.
     */
    private static QFBuilder checkKeyToFilter(String key) {
        String[] keys = key.split("_");
        if (keys.length != 4) {
            return null;
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", Long.valueOf(keys[0]));
        qfBuilder.add("booktype", "=", Long.valueOf(keys[1]));
        qfBuilder.add("vouchertype.masterid", "=", Long.valueOf(keys[2]));
        qfBuilder.add("period", "=", Long.valueOf(keys[3]));
        qfBuilder.add("billstatus", "in", new String[]{"B", "C"});
        return qfBuilder;
    }
}
