/*
 * Fixed parts of a list-query REST API.
 */
package kd.bos.open.v3.core.model.api.op;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class QueryListApi {
    /** Full names of the response rows every list query returns (paging block and the data list). */
    public static final Set<String> temp = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "#pagination", "#pagination.offset", "#pagination.limit", "#pagination.has_more",
            "#pagination.count", "#pagination.total", "#return_data")));
}
