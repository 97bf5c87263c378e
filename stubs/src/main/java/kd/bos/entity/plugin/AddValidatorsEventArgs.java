// Stand-in for the host platform's kd.bos.entity.plugin.AddValidatorsEventArgs.
package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {
    private final List<AbstractValidator> validators;
    private final DynamicObject[] dataEntities;

    public AddValidatorsEventArgs(List<AbstractValidator> validators, DynamicObject[] dataEntities) {
        this.validators = validators;
        this.dataEntities = dataEntities;
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
