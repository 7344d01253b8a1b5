/*
 * What an import does with a resource that already exists: leave it (IGNORED) or replace its
 * content (OVERWRITE).
 */
package kd.bos.openapi.base.dts;

public enum ImportMode {
    IGNORED,
    OVERWRITE
}
