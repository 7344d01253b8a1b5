/*
 * A parsed constant or variable expression of a REST API filter condition.
 */
package kd.bos.open.v3.core.model.schema.expr;

import java.util.Map;

public interface Expression {
    /** The value of the expression; variables are read from ctx. */
    Object eval(Map<String, Object> ctx);
}
