// Stand-in for the base library's enum of task types that the shared SWC thread executor runs.
package kd.swc.hsbp.common.enums;

public enum SWCUnifiedTaskTypeEnum {
    SWC_HSAS_PERSONSYNCTASK
}
