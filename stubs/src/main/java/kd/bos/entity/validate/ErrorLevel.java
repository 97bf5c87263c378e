// Stand-in for the host platform's kd.bos.entity.validate.ErrorLevel.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Info, Warning, Error, FatalError;

    /** Error and FatalError stop the entity they are about. */
    public boolean blocks() {
        return this == Error || this == FatalError;
    }
}
