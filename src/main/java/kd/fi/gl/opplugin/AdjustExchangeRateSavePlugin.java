/*
 * Save operation for adjusting-period exchange gains and losses. It registers
 * AdjustExchangeRateSaveValidator and adds the entry fields the save needs to the property list.
 * These fields are built from AdjustExchangeRateConstant keys for the gl_adjustexchangerate
 * entity, plus one literal auxiliary-value path. The transaction hook only calls the base class.
 */
package kd.fi.gl.opplugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.gl.finalprocess.constant.AdjustExchangeRateConstant;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * 调整期间汇兑损益保存校验<br> */
public class AdjustExchangeRateSavePlugin extends AbstractOperationServicePlugIn {
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AdjustExchangeRateSaveValidator());
    }
    
    /** 操作执行前事物 */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }
    
    /** 属性列表 */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 分录加载字段
        List<String> res = e.getFieldKeys();
        
        // Entity key that each PropertyKey turns into a field path on its entry.
        String endingProcessType = "gl_adjustexchangerate";
        
        List<PropertyKey> propKey = Arrays.asList(
            
            AdjustExchangeRateConstant.Entry_AdjustAccount,
            
            AdjustExchangeRateConstant.Entity_Entry_AdjustAssgrp, // 调整辅助属性分录
            
            AdjustExchangeRateConstant.Entity_AssgrpType, // 辅助属性分录Type
            
            AdjustExchangeRateConstant.Entity_BaseDataAssgrpValue, // 基础资料分录value
            
            AdjustExchangeRateConstant.Entity_HomeMadeValue // 人工录入分录value，
            
        );
        
        // This path is added as a literal string, not built through PropertyKey.
        res.add("accountentry.assgrpentry.value");
        // Each key is converted to its entry field path and appended to the list returned by
        // getFieldKeys.
        propKey.stream().map(prop -> prop.toStringOnEntry(endingProcessType)).forEach(res::add);
    }
    
}
