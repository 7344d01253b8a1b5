/*
 * SOAP versions that an API's request can be wrapped in.
 */
package kd.bos.openapi.common.constant;

public enum RestSoapType {
    SOAP1_1,
    SOAP1_2
}
