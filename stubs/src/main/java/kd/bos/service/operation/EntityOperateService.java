// Stand-in for the host platform's kd.bos.service.operation.EntityOperateService: the operation pipeline.
// A custom service (named in the metadata) extends it and replaces executeOperate.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.business.plugin.CodeRuleOp;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.bizrule.OpBizRule;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import stubs.host.Store;

public class EntityOperateService {
    private static final Log log = LogFactory.getLog(EntityOperateService.class);
    private static final ThreadLocal<Integer> depth = ThreadLocal.withInitial(() -> 0);

    private String operationKey;
    private JSONObject meta;
    private MainEntityType billEntityType;
    private OperateOption option;
    private OperationResult operationResult;
    private DynamicObject[] dataEntities = new DynamicObject[0];

    /** Runs the whole operation on the objects handed in, or on the stored objects of the pks. */
    public OperationResult invokeOperation(String opKey, MainEntityType type, Object[] pksOrObjects, JSONObject opMeta,
            OperateOption opOption) {
        operationKey = opKey;
        meta = opMeta;
        billEntityType = type;
        option = opOption == null ? OperateOption.create() : opOption;
        operationResult = new OperationResult();
        depth.set(depth.get() + 1);
        try {
            run(pksOrObjects);
        } catch (RuntimeException e) {
            fail(e);
        } finally {
            depth.set(depth.get() - 1);
            if (depth.get() == 0) {
                ThreadCache.clear();
            }
        }
        return operationResult;
    }

    private void fail(Throwable e) {
        log.error("operation " + operationKey + " of " + billEntityType.getName() + " failed", e);
        operationResult.setSuccess(false);
        String message = e.getMessage() == null ? e.toString() : e.getMessage();
        operationResult.setMessage(message);
        OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, null);
        info.setMessage(message);
        operationResult.addErrorInfo(info);
    }

    private void run(Object[] pksOrObjects) {
        List<AbstractOperationServicePlugIn> plugins = plugins();
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs(new ArrayList<>());
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
        }
        preparePropertys(prepare.getFieldKeys());

        DynamicObject[] data;
        if (pksOrObjects instanceof DynamicObject[]) {
            data = (DynamicObject[]) pksOrObjects;
        } else {
            data = Store.load(billEntityType, Arrays.asList(pksOrObjects)).toArray(new DynamicObject[0]);
        }
        setAll(plugins, data);

        List<AbstractValidator> validators = new ArrayList<>();
        AddValidatorsEventArgs add = new AddValidatorsEventArgs(validators, data);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(add);
        }
        if ("save".equals(meta.getString("type")) || "status".equals(meta.getString("type"))) {
            // a new object to be stored takes its id before it is checked
            Store.newIds(data);
        }
        if ("save".equals(meta.getString("type"))) {
            // a bill saved without a number takes one from its code rule before it is checked
            CodeRuleOp.numberBlank(data);
        }
        ExtendedDataEntity[] exts = new ExtendedDataEntity[data.length];
        for (int i = 0; i < data.length; i++) {
            exts[i] = new ExtendedDataEntity(data[i], i, 0);
        }
        ValidateResultCollection results = operationResult.getValidateResult();
        ValidateContext context = new ValidateContext(results);
        // validators see only loaded objects: none run when no pk was found
        for (int i = 0; i < validators.size() && exts.length > 0; i++) {
            AbstractValidator v = validators.get(i);
            v.setDataEntities(exts);
            v.setOption(option);
            v.setOperateKey(operationKey);
            v.setValidateContext(context);
            if (v.getEntityKey() == null) {
                v.setEntityKey(billEntityType.getName());
            }
            v.initializeConfiguration();
            v.init();
            v.validate();
            results.addResult(v.getValidateResult());
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < exts.length; i++) {
            if (!results.getErrorDataIndexs().contains(i)) {
                valid.add(exts[i]);
            }
        }
        if (valid.size() < exts.length) {
            operationResult.setSuccess(false);
        }

        BeforeOperationArgs before = new BeforeOperationArgs(valid);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            operationResult.setSuccess(false);
            operationResult.setMessage(before.getCancelMessage());
            valid.clear();
        }
        data = before.getDataEntities();
        if (data.length > 0) {
            if (!meta.getBooleanValue("afterhooks")) {
                setStatus(data);
            }
            data = transaction(plugins, data);
        }
        ReturnOperationArgs ret = new ReturnOperationArgs(operationResult);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onReturnOperation(ret);
        }
    }

    /** Steps 5 and 6: the operation's own action between the transaction hooks, then the after hook. */
    private DynamicObject[] transaction(List<AbstractOperationServicePlugIn> plugins, DynamicObject[] data) {
        boolean failed = false;
        TXHandle tx = TX.requiresNew();
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, data);
            setAll(plugins, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(begin);
            }
            data = begin.getDataEntities();
            dataEntities = data;
            if (data.length > 0) {
                executeOperate(data);
            }
            data = dataEntities;
            setAll(plugins, data);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(end);
            }
            if (meta.getBooleanValue("afterhooks") && setStatus(data)) {
                Store.save(data);
            }
        } catch (RuntimeException e) {
            failed = true;
            tx.markRollback();
            fail(e);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.rollbackOperation(new RollbackOperationArgs(data));
            }
        } finally {
            tx.close();
        }
        if (!failed) {
            for (DynamicObject o : data) {
                operationResult.getSuccessPkIds().add(o.getPkValue());
            }
            AfterOperationArgs after = new AfterOperationArgs(operationKey, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(after);
            }
        }
        return data;
    }

    /**
     * A status operation sets its field (and the fields named under "stamp": "user" takes the current
     * user, "now" the time); with "afterhooks" it does so after the transaction hooks, before the commit.
     */
    private boolean setStatus(DynamicObject[] data) {
        String field = statusField();
        if (field == null) {
            return false;
        }
        JSONObject stamp = meta.getJSONObject("stamp");
        for (DynamicObject o : data) {
            o.set(field, meta.getString("value"));
            if (stamp != null) {
                for (String key : stamp.keySet()) {
                    o.set(key, "user".equals(stamp.getString(key)) ? RequestContext.get().getCurrUserId() : new Date());
                }
            }
        }
        return true;
    }

    /** The field a status operation sets, or null. */
    private String statusField() {
        if (!"status".equals(meta.getString("type"))) {
            return null;
        }
        if (!meta.containsKey("field")) {
            meta.put("field", "billstatus");
            meta.put("value", "submit".equals(operationKey) || "unaudit".equals(operationKey) ? "B"
                    : "audit".equals(operationKey) ? "C" : "A");
        }
        return meta.getString("field");
    }

    private void setAll(List<AbstractOperationServicePlugIn> plugins, DynamicObject[] data) {
        for (AbstractOperationServicePlugIn p : plugins) {
            p.setDataEntities(data);
        }
    }

    private List<AbstractOperationServicePlugIn> plugins() {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONArray names = meta.getJSONArray("plugins");
        if (names != null) {
            for (int i = 0; i < names.size(); i++) {
                plugins.add((AbstractOperationServicePlugIn) create(names.getString(i)));
            }
        }
        JSONArray rules = meta.getJSONArray("bizrules");
        if (rules != null) {
            for (int i = 0; i < rules.size(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                AbstractOpBizRuleAction action = (AbstractOpBizRuleAction) create(rule.getString("class"));
                action.setBizRule(new OpBizRule(rule.getString("parameter")));
                plugins.add(action);
            }
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.initialize(billEntityType, option, operationResult);
        }
        return plugins;
    }

    public static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** Adds the field keys the operation needs loaded; objects are always loaded whole here. */
    protected void preparePropertys(List<String> fieldKeys) {
    }

    /** The operation's own action: save, status and delete write the store; custom services replace it. */
    protected void executeOperate(DynamicObject[] objects) {
        String type = meta.getString("type");
        if ("save".equals(type) || "status".equals(type)) {
            Store.save(objects);
        } else if ("delete".equals(type)) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject o : objects) {
                pks.add(o.getPkValue());
            }
            Store.delete(billEntityType, pks);
        }
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
