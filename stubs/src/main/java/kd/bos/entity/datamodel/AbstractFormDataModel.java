/* Stand-in for the host platform: the data of an open form: one head row and its entries; values are
   converted to the field's kind, and a change outside beginInit/endInit is told to the plug-ins. */
package kd.bos.entity.datamodel;

import java.util.Objects;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;

public abstract class AbstractFormDataModel {
    private final MainEntityType type;
    private final DynamicObject dataEntity;
    private boolean init;
    private boolean dataChanged;

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = type.createInstance();
        type.getProperties().keySet().forEach(key -> dataEntity.set(key, convert(type.getProperty(key), null)));
        type.getEntries().keySet().forEach(dataEntity::getDynamicObjectCollection);
    }

    /** Tells the plug-ins of the form that a value changed. */
    protected abstract void propertyChanged(PropertyChangedArgs args);

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    public void setValue(String key, Object value) {
        IDataEntityProperty property = type.getProperty(key);
        Object newValue = convert(property, value);
        Object oldValue = dataEntity.get(key);
        dataEntity.set(key, newValue);
        dataChanged = true;
        if (!init && !Objects.equals(oldValue, newValue)) {
            propertyChanged(new PropertyChangedArgs(property == null ? new DynamicProperty(key, "text", null) : property,
                new ChangeData(dataEntity, newValue)));
        }
    }

    private static Object convert(IDataEntityProperty property, Object value) {
        String kind = property == null ? "" : ((DynamicProperty) property).getKind();
        switch (kind) {
            case "multilang":
                return new OrmLocaleValue(value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue()
                    : value == null ? null : value.toString());
            case "boolean":
                return DataStore.isTrue(value);
            case "text":
                return value == null ? null : value.toString();
            case "basedata":
            case "org":
                return value == null || value instanceof DynamicObject ? value
                    : DataStore.find(((BasedataProp) property).getBaseEntityId(), value);
            default:
                return value;
        }
    }

    public DynamicObjectCollection getEntryEntity(String key) {
        return dataEntity.getDynamicObjectCollection(key);
    }

    public void deleteEntryData(String key) {
        getEntryEntity(key).clear();
    }

    public void beginInit() {
        init = true;
    }

    public void endInit() {
        init = false;
    }

    public void batchCreateNewEntryRow(String key, TableValueSetter values) {
        for (Object[] row : values.getRows()) {
            DynamicObject entryRow = type.getEntries().get(key).createInstance();
            for (int i = 0; i < row.length; i++) {
                entryRow.set(values.getFields().get(i), row[i]);
            }
            getEntryEntity(key).add(entryRow);
        }
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }
}
