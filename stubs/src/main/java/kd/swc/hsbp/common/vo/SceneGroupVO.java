// Stand-in for the salary base library's payroll-scene person group (one entry of a scene's groupcontent JSON).
package kd.swc.hsbp.common.vo;

public class SceneGroupVO {
}
