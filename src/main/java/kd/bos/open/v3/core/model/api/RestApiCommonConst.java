/*
 * Names shared by the REST API (v3) forms.
 */
package kd.bos.open.v3.core.model.api;

public interface RestApiCommonConst {
}
