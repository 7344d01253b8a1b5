/* Stand-in for the form platform: the type of a base-data record-set exporter. */
package kd.bos.designer.baserecordset;

public interface IDataSetOperater {
}
