/*
 * Names the log of the open API's background cost work; the async import form writes its log
 * under this name.
 */
package kd.bos.openapi.base.task;

public final class OpenApiCaclCostTask {

    private OpenApiCaclCostTask() {
    }
}
