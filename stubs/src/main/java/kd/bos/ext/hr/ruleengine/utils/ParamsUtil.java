/* Stand-in for the host platform: a scene's parameters, from the data store's brm_scene rows. */
package kd.bos.ext.hr.ruleengine.utils;

import java.util.ArrayList;
import java.util.List;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public final class ParamsUtil {
    private ParamsUtil() {
    }

    /** The rows of the scene's input parameter entry; none for an unknown scene. */
    public static List<DynamicObject> getInputParam(Long sceneId) {
        DynamicObject scene = DataStore.find("brm_scene", sceneId);
        return scene == null ? new ArrayList<>() : scene.getDynamicObjectCollection("sceneinputparams");
    }
}
