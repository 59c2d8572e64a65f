// Stand-in for the salary base library's proration constants.
package kd.swc.hsbp.common.constants;

public class ProrationConstants {

    private ProrationConstants() {
    }

    /** Id of the function type of the proration functions. */
    public static final Long PRORATION_FUNC_TYPE_ID = 1010L;
}
