/*
 * The HTTP methods a REST API can be published with.
 */
package kd.bos.open.v3.common.http;

public enum HttpMethod {
    GET, POST, PUT, PATCH, DELETE
}
