// Stand-in for the base library's SWC constants: the database route name of the salary app.
package kd.swc.hsbp.common.constants;

public class SWCConstants {

    /** Route (database key) that the raw SQL of the salary app runs on. */
    public static final String SWC_ROUETE = "swc";

    private SWCConstants() {
    }
}
