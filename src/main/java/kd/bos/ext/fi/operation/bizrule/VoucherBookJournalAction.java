/*
 * Attaches a business-rule action to voucher operations. It checks the selected vouchers against a
 * remote voucher-book service and, after the operation transaction, publishes a queue message
 * about them. Both phases read the same "action" value from the rule's JSON parameter. Publishing
 * is tracked by a cas_mq_record row: saveMQRecord writes it with status "init" before publishing,
 * then updateRecordStatus sets "send" or "err", so the row must exist before the status update.
 * Each record write runs in its own requires-new transaction.
 */
package kd.bos.ext.fi.operation.bizrule;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.bizrule.OpBizRule;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class VoucherBookJournalAction extends AbstractOpBizRuleAction {
    private static final Log logger = LogFactory.getLog(VoucherBookJournalAction.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        OpBizRule bizRule = getBizRule();
        // Only the "action" entry of the rule's JSON parameter is read; if that key is absent,
        // null is passed on to the service.
        Map<String, String> params = SerializationUtils.fromJsonString(bizRule.getParameter(), Map.class);
        String action = params.get("action");
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Keys are cast to Long, so the entity's primary key must be a Long.
                Long[] voucherPks = new Long[dataEntities.length];
                for (int i = 0; i < dataEntities.length; i++) {
                    voucherPks[i] = (Long)dataEntities[i].getDataEntity().getPkValue();
                }
                // One remote call covers all keys and returns a map from voucher key to error
                // text; a null map rejects no voucher.
                Map<Long, String> result = (Map<Long, String>)DispatchServiceHelper.invokeBizService("fi"
                        , "cas", "voucherbook", "validate", new Object[] {voucherPks, action});
                if (result != null) {
                    for (ExtendedDataEntity voucher : dataEntities) {
                        Object voucherPk = voucher.getDataEntity().getPkValue();
                        if (result.containsKey(voucherPk)) {
                            addErrorMessage(voucher, result.get(voucherPk));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] vouchers = e.getDataEntities();
        Long[] voucherPks = new Long[vouchers.length];
        for (int i = 0; i < vouchers.length; i++) {
            voucherPks[i] = (Long)vouchers[i].getPkValue();
        }
        OpBizRule bizRule = getBizRule();
        Map<String, String> params = SerializationUtils.fromJsonString(bizRule.getParameter(), Map.class);
        String action = params.get("action");

        Map<String, Object> message = new HashMap<>();
        message.put("action", action);
        message.put("voucherPks", voucherPks);
        // 保存mq消息记录
        Long recordPk = DB.genLongId(EntityMetadataCache.getDataEntityType("cas_mq_record").getAlias());

        message.put("recordPk", recordPk);
        // If saving the record throws, the exception propagates and nothing is published.
        saveMQRecord(action, message, recordPk);
        MessagePublisher pub = MQFactory.get().createSimplePublisher("fi", "fi.cas.voucherbook");
        try {
            // A publish failure is caught and not rethrown: the record is marked "err" with the
            // serialized exception, and the publisher is closed either way.
            pub.publishInDbTranscation("gl", message);
            updateRecordStatus(recordPk, "send", null);
        } catch (Exception ex) {
            updateRecordStatus(recordPk, "err", ex);
        } finally {
            pub.close();
        }
    }

    /**
     * Long text is stored twice, truncated in the base field and in full in its _tag field; with a
     * max length of 255 and a 300-character message JSON, msginfo gets the first 255 characters
     * and msginfo_tag all 300.
     */
    private void saveMQRecord(String operate, Map<String, Object> message, Long recordPk) {
        try {
            DynamicObject voucherBookMq = BusinessDataServiceHelper.newDynamicObject("cas_mq_record");
            voucherBookMq.set("id", recordPk);
            voucherBookMq.set("billno", recordPk);
            voucherBookMq.set("businesstype", "voucherbook");
            voucherBookMq.set("billstatus", "C");
            voucherBookMq.set("msgstatus", "init");
            voucherBookMq.set("businessstatus", "todo");
            voucherBookMq.set("operate", operate);
            voucherBookMq.set("createtime", new Date());
            voucherBookMq.set("modifytime", new Date());

            String msgInfoTag = SerializationUtils.toJsonString(message);
            TextProp property = (TextProp) voucherBookMq.getDataEntityType().getProperties().get("msginfo");
            int maxLenth = property.getMaxLenth();
            String msgInfo = msgInfoTag == null ? "" : msgInfoTag;
            if (msgInfoTag != null && msgInfoTag.length() > maxLenth) {
                msgInfo = msgInfoTag.substring(0, maxLenth);
            }

            voucherBookMq.set("msginfo", msgInfo);
            voucherBookMq.set("msginfo_tag", msgInfoTag);
            // operateinfo holds only the voucher key array as JSON, cut to its field's max length,
            // and has no full-length companion field.
            String operateinfo = SerializationUtils.toJsonString(message.get("voucherPks"));
            property = (TextProp) voucherBookMq.getDataEntityType().getProperties().get("operateinfo");
            maxLenth = property.getMaxLenth();
            if (operateinfo != null && operateinfo.length() > maxLenth) {
                operateinfo = operateinfo.substring(0, maxLenth);
            }

            voucherBookMq.set("operateinfo", operateinfo);
            // The save runs in its own transaction opened by TX.requiresNew; errors are logged and
            // rethrown.
            try(TXHandle tx = TX.requiresNew()){
                OperationServiceHelper.executeOperate("save", "cas_mq_record", new DynamicObject[] {voucherBookMq}, OperateOption.create());
            }
        } catch (Exception e) {
            logger.error("mqRecord save error:", e);
            throw e;
        }
    }

    /**
     * Sets only id, msgstatus, modifytime and, when errInfo is non-null, errormsg plus the full
     * errormsg_tag, truncated the same way as in saveMQRecord.
     */
    private void updateRecordStatus(Object recordPk, String msgstatus, Object errInfo) {
        try {
            DynamicObject mqRecord = new DynamicObject(EntityMetadataCache.getDataEntityType("cas_mq_record"));
            mqRecord.set("id", recordPk);
            mqRecord.set("msgstatus", msgstatus);
            mqRecord.set("modifytime", new Date());

            if (errInfo != null) {
                String errormsgTag = SerializationUtils.toJsonString(errInfo);
                TextProp property = (TextProp) mqRecord.getDataEntityType().getProperties().get("errormsg");
                int maxLenth = property.getMaxLenth();
                String errormsg = errormsgTag == null ? "" : errormsgTag;
                if (errormsgTag != null && errormsgTag.length() > maxLenth) {
                    errormsg = errormsgTag.substring(0, maxLenth);
                }
                mqRecord.set("errormsg", errormsg);
                mqRecord.set("errormsg_tag", errormsgTag);
            }

            // Errors here are logged and rethrown, so a failure while recording "err" escapes the
            // catch block in endOperationTransaction.
            try(TXHandle tx = TX.requiresNew()){
                SaveServiceHelper.update(mqRecord);
            }
        } catch (Exception e) {
            logger.error("mqRecord updateStatus error:", e);
            throw e;
        }
    }
}
