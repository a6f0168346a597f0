/* Stand-in for the host platform: a property that holds rows (an entry or a multi-select field). */
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
}
