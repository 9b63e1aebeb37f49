// Stand-in of the host platform's API: a property of a data entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
