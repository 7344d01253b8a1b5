/*
 * A Jackson type reference that can also be made without a type argument (read as plain JSON
 * values: maps, lists, strings, numbers).
 */
package kd.bos.open.v3.core.util;

import com.fasterxml.jackson.core.type.TypeReference;

public class KTypeReference<T> extends TypeReference<T> {
}
