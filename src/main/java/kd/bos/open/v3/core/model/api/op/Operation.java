/*
 * The entity operations a REST API of type entity_action can publish. Each one names the detail
 * form that edits such an API (open_rest_api_<operation>; the status changes share one form for
 * single and one for batch records).
 */
package kd.bos.open.v3.core.model.api.op;

public enum Operation {
    query_one("open_rest_api_query_one"),
    query_list("open_rest_api_query_list"),
    create_one("open_rest_api_create_one"),
    create_entry("open_rest_api_create_entry"),
    create_batch("open_rest_api_create_batch"),
    create_batch_entry("open_rest_api_create_batch_entry"),
    full_update("open_rest_api_full_update"),
    part_update("open_rest_api_part_update"),
    full_update_batch("open_rest_api_full_update_batch"),
    part_update_batch("open_rest_api_part_update_batch"),
    delete_one("open_rest_api_delete_one"),
    delete_one_entry("open_rest_api_delete_one_entry"),
    delete_batch("open_rest_api_delete_batch"),
    delete_batch_entry("open_rest_api_delete_batch_entry"),
    submit("open_rest_api_status_update"),
    unsubmit("open_rest_api_status_update"),
    audit("open_rest_api_status_update"),
    unaudit("open_rest_api_status_update"),
    enable("open_rest_api_status_update"),
    disable("open_rest_api_status_update"),
    submit_batch("open_rest_api_status_update_batch"),
    unsubmit_batch("open_rest_api_status_update_batch"),
    audit_batch("open_rest_api_status_update_batch"),
    unaudit_batch("open_rest_api_status_update_batch"),
    enable_batch("open_rest_api_status_update_batch"),
    disable_batch("open_rest_api_status_update_batch");

    private final String apiEntityNumber;

    Operation(String apiEntityNumber) {
        this.apiEntityNumber = apiEntityNumber;
    }

    /** Number of the form that configures an API of this operation. */
    public String getApiEntityNumber() {
        return apiEntityNumber;
    }

    /** The operation of that name, or null for an unknown or empty name. */
    public static Operation getByName(String name) {
        if (name == null) {
            return null;
        }
        for (Operation op : values()) {
            if (op.name().equals(name)) {
                return op;
            }
        }
        return null;
    }
}
