package kd.fi.gl.validate.flex;

import java.util.Optional;

import kd.bos.entity.flex.FlexProperty;

/**
 * 核算维度校验器
 *
 */
public interface IFlexValueValidator {
    /**
     * <pre>
     *     校验禁用数据
     * </pre>
     *
     * @param flexProperty FlexProperty
     * @param value        数据id
     * @return Optional<String>
     */
    Optional<String> validateDisable(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty, Object value);

    /**
     * <pre>
     *     校验非明细数据
     * </pre>
     *
     * @param flexProperty FlexProperty
     * @param value        数据id
     * @return Optional<String>
     */
    Optional<String> validateDetail(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty, Object value);
}
