/* Stand-in for the form platform: the multi-language text that a DynamicObject holds for an mltext field. */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;
}
