// Stand-in for the salary base library's field types of result values; name().toLowerCase() is the storage type.
package kd.swc.hsbp.common.enums;

public enum SWCFieldType {
    TEXT, NUM, AMOUNT, DATE
}
