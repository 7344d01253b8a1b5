/*
 * The cached definitions of the open platform's APIs; local caches of those definitions are
 * keyed by this class, so clearing it makes the next call read the stored definitions again.
 */
package kd.bos.openapi.common.model;

public class OpenApiData {
}
