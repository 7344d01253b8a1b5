/* Stand-in for the form platform: a multi-select drop-down field (",a,b," text). */
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
