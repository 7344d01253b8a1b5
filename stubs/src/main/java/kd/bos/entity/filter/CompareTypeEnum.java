/* Stand-in for the form platform: the compare types of a filter condition. */
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL, NOTEQUAL, GREATER, LESS, GREATEROREQUAL, LESSOREQUAL, IN, NOTIN, LIKE, NOTLIKE, LEFTLIKE, RIGHTLIKE,
    ISNULL, ISNOTNULL
}
