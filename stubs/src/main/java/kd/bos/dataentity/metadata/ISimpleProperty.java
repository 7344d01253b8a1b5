/* Stand-in for the form platform: a property holding a plain value (text, number, date...). */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    boolean isPrimaryKey();
}
