/*
 * Base validator for generating vouchers from period-end schemes. validate reads the target period
 * from the operation option into specifiedPeriodId, then checks each selected data entity. Each
 * check reloads the scheme and finds its account book through the org and book-type fields named
 * at construction. It stops with one message for a deleted scheme, a missing or disabled book, a
 * disabled scheme, or a book not done with initialization. Only when all pass does it call the
 * subclass's check and attach each returned message. Subclasses also supply the ending-process
 * service for a scheme.
 */
package kd.fi.gl.finalprocessing.validate;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;

/**
 * 期末事项生成凭证校验器
 */
public abstract class FinalProcessingGenVchValidator extends AbstractValidator {
    /**
     * org and bookstype hold field names on the scheme entity, not values; checkGenVch reads the
     * org and book-type records through them.
     */
    private String org;
    private String bookstype;

    public FinalProcessingGenVchValidator(String org, String bookstype) {
        this.org = org;
        this.bookstype = bookstype;
    }

    /**
     * 根据具体业务加载服务实例,这个service必须继承AbstractEndingProcessingService
     *
     * @param dataEntity :动态实体
     * @return 期末处理服务
     */
    protected abstract AbstractEndingProcessingService getEndingProcessService(DynamicObject dataEntity);

    /**
     * Set by validate before any check runs, and read by subclasses when they resolve the current
     * period; it is 0 when the option is absent.
     */
    protected long specifiedPeriodId = 0;

    @Override
    public void validate() {
        OperateOption option = getOption();
        String openedPeriod = option.getVariableValue("openedperiod", "0");
        // Long.parseLong throws NumberFormatException if the option value is not a whole number.
        specifiedPeriodId = Long.parseLong(openedPeriod);
        Arrays.stream(dataEntities).forEach(this::checkSchemeValidity);
    }

    /**
     * 进行方案校验并记录错误信息
     *
     * @param ext 实体
     */
    private void checkSchemeValidity(ExtendedDataEntity ext) {
        checkGenVch(ext);
    }

    /**
     * 生成凭证前的合法性校验
     *
     * @param ext :拓展的动态实体
     * @return 校验结果
     */
    private boolean checkGenVch(ExtendedDataEntity ext) {
        // The entity type's name is used as the form number when reloading the scheme from cache.
        String billnumber = ext.getDataEntity().getDynamicObjectType().getName();
        Object pkId = ext.getBillPkId();
        // The key is cast to Long; a null key or a key of 0 means the scheme no longer exists.
        if (pkId == null || (Long)pkId == 0L) {
            addMessage(ext, ResManager.loadKDString("生成凭证失败，请查看该方案是否已被删除", "FinalProcessingGenVchValidator_0", "fi-gl-opplugin", new Object[0]));
            return false;
        }
        // 取出动态实体
        DynamicObject db = BusinessDataServiceHelper.loadSingleFromCache(pkId, billnumber);
        // 使用id(org,bookstype)从账簿服务中取出对应的账簿数据
        Long orgId = db.getDynamicObject(org).getLong("id");
        Long booktypeId = db.getDynamicObject(bookstype).getLong("id");
        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, booktypeId);
        if (accountBookInfo == null) {
            //提示信息，找不到该方案的账簿信息，请核实是否已被删除
            addMessage(ext, ResManager.loadKDString("找不到该方案的账簿信息，请查看是否已被删除", "FinalProcessingGenVchValidator_1", "fi-gl-opplugin", new Object[0]));
            return false;
        }

        if ("0".equals(accountBookInfo.getEnable())) {
            // 提示信息,账簿被禁用不能生成凭证
            addMessage(ext, ResManager.loadKDString("账簿被禁用，不能生成凭证", "FinalProcessingGenVchValidator_2", "fi-gl-opplugin", new Object[0]));
            return false;
        }

        if ("0".equals(db.getString("billstatus"))) {
            // 提示信息,已经禁用的方案不能用来生成凭证
            addMessage(ext, ResManager.loadKDString("已经禁用的方案不能生成凭证", "FinalProcessingGenVchValidator_3", "fi-gl-opplugin", new Object[0]));
            return false;
        }

        if (!accountBookInfo.isIsendinit()) {
            // The message template takes the org name in its %s slot.
            addMessage(ext, String.format(ResManager.loadKDString("%s 还没有结束初始化", "FinalProcessingGenVchValidator_4", "fi-gl-opplugin", new Object[0]), db.getDynamicObject(org)
                    .getString("name")));
            return false;
        }
        // 使用模板方法校验不同业务规则的校验方法
        String[] checkArray = check(db, accountBookInfo);
        // A null or empty array both mean the subclass found nothing; otherwise every message is
        // attached to this entity.
        if (checkArray != null && checkArray.length != 0) {
            for (String checkStr : checkArray) {
                addMessage(ext, checkStr);
            }
            return false;
        }
        return true;
    }

    /**
     * 子类复写
     * 子类模板方法实现 校验更详细的错误
     *
     * @param db              : 方案的动态实体
     * @param accountBookInfo : 账簿信息动态实体
     * @return 错误信息，无错误时为 null 或空数组
     */
    public String[] check(DynamicObject db, AccountBookInfo accountBookInfo) {
        return null;
    }

}
