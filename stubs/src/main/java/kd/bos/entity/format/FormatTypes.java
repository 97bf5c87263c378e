// Stand-in for the host platform's kd.bos.entity.format.FormatTypes.
package kd.bos.entity.format;

public enum FormatTypes {
    Currency
}
