// Stand-in for the base library's calculation constants: the preset retro reason used by audit.
package kd.swc.hsbp.common.constants;

public class CalConstants {

    /** Id of the preset hsas_retroreason record that audit-linked retro events carry. */
    public static final Long RETRO_REASON_FOR_AUDIT = 1301L;

    private CalConstants() {
    }
}
