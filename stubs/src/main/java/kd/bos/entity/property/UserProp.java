/* Stand-in for the form platform: a user field (basedata of bos_user). */
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
}
