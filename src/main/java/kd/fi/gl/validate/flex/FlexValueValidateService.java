/*
 * Validates the accounting dimension values on a voucher entry against its account.
 * Required-dimension checks look for each required key in the value JSON. Availability checks
 * parse the JSON and test each value for being disabled or non-detail. All flex properties are
 * loaded once in the constructor, while the data getter and the three validators are created
 * lazily and reused. Each check returns the first message found, or an empty Optional when the
 * entry passes.
 */
package kd.fi.gl.validate.flex;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.fi.bd.util.FlexUtils;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;

/**
 * 核算维度校验服务
 *
 */
public class FlexValueValidateService {
    /**
     * Map from flex field key to its property, filled once by init; fields not in it are skipped
     * by singleValidate.
     */
    private Map<String, FlexProperty> flexPropertyCache;
    private FlexValueDataGetter flexValueDataGetter;
    private IFlexValueValidator orgFlexValueValidator;
    private IFlexValueValidator baseDataFlexValueValidator;
    private IFlexValueValidator assistFlexValueValidator;

    public FlexValueValidateService() {
        init();
    }

    private void init() {
        if (flexPropertyCache == null) {
            // Every known flex field key is fetched in one batch, so later lookups need no query.
            Map<String, Long> allFlexFieldIdMap = FlexUtils.getAllFlexFieldIdMap();
            flexPropertyCache = FlexUtils.batchGetFlexProperty(allFlexFieldIdMap.keySet().toArray(new String[0]));
        }
    }

    private FlexValueDataGetter getFlexValueDataGetter() {
        if (flexValueDataGetter == null) {
            flexValueDataGetter = new FlexValueDataGetter();
        }
        return flexValueDataGetter;
    }

    private IFlexValueValidator getOrgFlexValueValidator() {
        if (orgFlexValueValidator == null) {
            orgFlexValueValidator = new OrgFlexValueValidator();
        }
        return orgFlexValueValidator;
    }

    private IFlexValueValidator getBaseDataFlexValueValidator() {
        if (baseDataFlexValueValidator == null) {
            baseDataFlexValueValidator = new BaseDataFlexValueValidator();
        }
        return baseDataFlexValueValidator;
    }

    private IFlexValueValidator getAssistFlexValueValidator() {
        if (assistFlexValueValidator == null) {
            assistFlexValueValidator = new AssistFlexValueValidator();
        }
        return assistFlexValueValidator;
    }

    /**
     * <pre>
     *     核算维度必录校验
     * </pre>
     *
     * @param account
     * @param entryDyn
     * @return java.util.Optional<java.lang.String>
     */
    public Optional<String> validateMustInput(AccountWrapper account, VchEntryWrapper entryDyn) {
        if (account.getRequiredFlexs().isEmpty()) {
            return Optional.empty();
        }
        // When the account has required dimensions but the entry has no assgrp object, the check
        // fails at once. Otherwise the entry's JSON text goes to the string overload.
        DynamicObject flexValueDyn = entryDyn.getDynamicObject("assgrp");
        if (flexValueDyn == null) {
            return Optional.of(ResManager.loadKDString("未录核算维度",
                    "FlexValueValidateService_0", GLApp.instance.oppluginModule()));
        }
        String valueJson = flexValueDyn.getString("value");
        return validateMustInput(account, valueJson);
    }

    /**
     * <pre>
     *      核算维度必录校验
     * </pre>
     *
     * @param account    会计科目
     * @param valueJson  核算维度值Json
     * @return java.util.Optional<java.lang.String>
     */
    public Optional<String> validateMustInput(AccountWrapper account, String valueJson) {
        if (account.getRequiredFlexs().isEmpty()) {
            return Optional.empty();
        }
        if (StringUtils.isBlank(valueJson)) {
            return Optional.of(ResManager.loadKDString("未录核算维度",
                    "FlexValueValidateService_0", GLApp.instance.oppluginModule()));
        }
            // The test is a substring search over the raw JSON, not a parsed key lookup, so any
            // occurrence of the key's text counts as entered. The first missing key is reported by
            // its map value.
            for (Map.Entry<String, String> requiredFlex : account.getRequiredFlexs().entrySet()) {
                if (!valueJson.contains(requiredFlex.getKey())) {
                    return Optional.of(String.format(ResManager.loadKDString("未录具体核算维度：%s",
                            "FlexValueValidateService_1", GLApp.instance.oppluginModule()), requiredFlex.getValue()));
                }
            }
        return Optional.empty();
    }

    /**
     * <pre>
     *     核算维度值禁用、非明细校验
     * </pre>
     *
     * @param account
     * @param entryDyn
     * @return java.util.Optional<java.lang.String>
     */
    public Optional<String> validateAvailable(AccountWrapper account, VchEntryWrapper entryDyn) {
        // No dimensions on the account or no assgrp object means there is nothing to check.
        if (account.getFlexFieldList().isEmpty() || entryDyn.getDynamicObject("assgrp") == null) {
            return Optional.empty();
        }
        return validateAvailable(account, entryDyn.getDynamicObject("assgrp").getString("value"));
    }

    /**
     * <pre>
     *     核算维度值禁用、非明细校验
     * </pre>
     *
     * @param account
     * @param entryDyn
     * @return java.util.Optional<java.lang.String>
     */
    public Optional<String> validateAvailable(AccountWrapper account, DynamicObject entryDyn) {
        if (account.getFlexFieldList().isEmpty() || entryDyn.getDynamicObject("assgrp") == null) {
            return Optional.empty();
        }
        return validateAvailable(account, entryDyn.getDynamicObject("assgrp").getString("value"));
    }

    /**
     * <pre>
     *     核算维度值禁用、非明细校验
     * </pre>
     *
     * @param account
     * @param valueJson
     * @return java.util.Optional<java.lang.String>
     */
    public Optional<String> validateAvailable(AccountWrapper account, String valueJson) {
        if (account.getFlexFieldList().isEmpty() || StringUtils.isBlank(valueJson)) {
            return Optional.empty();
        }
        FlexValueJson flexValueJson = new FlexValueJson(valueJson);
        Map<String, Object> valueMap = flexValueJson.getValueMap();
        // Entries are checked one at a time and the first error ends the loop, so later values are
        // not examined.
        for (Map.Entry<String, Object> valueMapEntry : valueMap.entrySet()) {
            Optional<String> error = singleValidate(valueMapEntry.getKey(), valueMapEntry.getValue(), account);
            if (error.isPresent()) {
                return error;
            }
        }
        return Optional.empty();
    }

    private Optional<String> singleValidate(String flexField, Object value, AccountWrapper account) {
        // A field with no cached property is not checked.
        FlexProperty flexProperty = flexPropertyCache.get(flexField);
        if (null != flexProperty) {
            IFlexValueValidator validator = getValidator(flexProperty);
            //   如果validator为null,则直接不需要校验。
            if (validator != null) {
                // The disabled check runs for every checked field. The non-detail check runs after
                // it only for fields in the account's detail dimensions, so a disabled value
                // reports only the disabled message.
                Optional<String> error = validator.validateDisable(getFlexValueDataGetter(), flexProperty, value);
                if (error.isPresent()) {
                    return error;
                }
                if (account.getDetailFlexs().containsKey(flexProperty.getFlexField())) {
                    //非明细
                    error = validator.validateDetail(getFlexValueDataGetter(), flexProperty, value);
                    if (error.isPresent()) {
                        return error;
                    }
                }
            }
        }
        return Optional.empty();
    }

    private IFlexValueValidator getValidator(FlexProperty flexProperty) {
        //固定上下级不用校验
        if ("3".equals(flexProperty.getValueType())) {
            return null;
        }
        //辅助资料
        if ("2".equals(flexProperty.getValueType())) {
            return getAssistFlexValueValidator();
        }
        //组织
        if ("bos_org".equals(flexProperty.getValueSource()) || "bos_adminorg".equals(flexProperty.getValueSource())) {
            return getOrgFlexValueValidator();
        }
        // Everything else falls through to here. The base-data validator queries only for value
        // type "1" and returns empty sets otherwise, so such values pass.
        return getBaseDataFlexValueValidator();
    }
}
