/*
 * Click on a v2 import job started from the resource import bill; it behaves like the click of the
 * file import dialog's job.
 */
package kd.bos.openapi.base.task.importTask;

public class OpenImportTaskClick2 extends OpenImportTaskClick {
}
