/*
 * Turns two ID sets from subclasses into validation messages: one set of disabled values and one
 * of non-detail (parent) values. Each check fetches its set through the given data getter. It
 * returns a localized message naming the property when the value's ID is in the set, and an empty
 * Optional otherwise.
 */
package kd.fi.gl.validate.flex;

import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.flex.FlexProperty;
import kd.fi.gl.util.GLApp;

/**
 * 核算维度校验器
 *
 */
public abstract class AbstractFlexValueValidator implements IFlexValueValidator {
    @Override
    public Optional<String> validateDisable(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty, Object value) {
        Set<Long> disableDataSet = getDisableDataSet(flexValueDataGetter, flexProperty);
        // A null or empty set means there is nothing to reject, so the value passes without being
        // parsed.
        if ((disableDataSet != null) && !disableDataSet.isEmpty()) {
            // The value is matched by its text parsed as a long. When the set is non-empty, a null
            // value, or one whose text is not a long, throws instead of returning.
            if (disableDataSet.contains(Long.valueOf(value.toString()))) {
                return Optional.of(String.format(ResManager.loadKDString("%s：核算维度值已经被禁用。",
                        "OrgFlexValueAvailableValidator_2", GLApp.instance.oppluginModule()), flexProperty.getName()));
            }
            return Optional.empty();
        }
        return Optional.empty();
    }

    @Override
    public Optional<String> validateDetail(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty, Object value) {
        Set<Long> parentDataSet = getParentDataSet(flexValueDataGetter, flexProperty);
        // Same flow as validateDisable, but against the parent set: a value found there is a
        // non-detail node.
        if ((parentDataSet != null) && !parentDataSet.isEmpty()) {
            if (parentDataSet.contains(Long.valueOf(value.toString()))) {
                return Optional.of(String.format(ResManager.loadKDString("%s：核算维度值为非明细。",
                        "OrgFlexValueAvailableValidator_3", GLApp.instance.oppluginModule()), flexProperty.getName()));
            }
            return Optional.empty();
        }
        return Optional.empty();
    }

    /**
     * <pre>
     *     子类重写，获得父对象数据Id
     * </pre>
     *
     * @param flexProperty FlexProperty
     * @return java.util.Set<java.lang.Long>
     */
    public abstract Set<Long> getParentDataSet(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty);

    /**
     * <pre>
     *     子类重写，获得禁用的数据
     * </pre>
     *
     * @param flexProperty FlexProperty
     * @return java.util.Set<java.lang.Long>
     */
    public abstract Set<Long> getDisableDataSet(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty);
}
