// Stand-in for the sibling module's kd.fi.bd.indexing.constant.CDCRecOperationTypeEnum.
package kd.fi.bd.indexing.constant;

public enum CDCRecOperationTypeEnum {
    New,
    Update,
    Delete
}
