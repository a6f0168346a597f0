/* Stand-in for the host platform: what a property tree leaves out or keeps. */
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropTreeBuildOption {
    private final List<Class<?>> invalidClassTypes = new ArrayList<>();
    private final List<Class<?>> matchedClassTypes = new ArrayList<>();
    private IDataEntityProperty matchedProperty;
    private boolean dynamicText;

    public List<Class<?>> getInvalidClassTypes() {
        return invalidClassTypes;
    }

    public void addInvalidClassTypes(Class<?> type) {
        invalidClassTypes.add(type);
    }

    public List<Class<?>> getMatchedClassTypes() {
        return matchedClassTypes;
    }

    public IDataEntityProperty getMatchedProperty() {
        return matchedProperty;
    }

    public boolean isDynamicText() {
        return dynamicText;
    }
}
