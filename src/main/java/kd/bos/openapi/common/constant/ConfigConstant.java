/*
 * Fixed keys of the open platform's configuration.
 */
package kd.bos.openapi.common.constant;

public final class ConfigConstant {
    /** Account book under which the open platform keeps its app parameters. */
    public static final Long OPEN_SYS_PARAMS_ACT_BOOK_ID = 0L;

    private ConfigConstant() {
    }
}
