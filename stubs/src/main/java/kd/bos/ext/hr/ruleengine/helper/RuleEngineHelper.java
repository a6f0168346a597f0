/* Stand-in for the host platform: admin organisations' structure numbers, from the data store's
   haos_adminorghr rows (field structnumber). */
package kd.bos.ext.hr.ruleengine.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public final class RuleEngineHelper {
    private RuleEngineHelper() {
    }

    /** Admin-org id to its structure number, in the order of the ids; unknown ids are left out. */
    public static Map<String, String> getStructNumber(List<Long> adminOrgIds) {
        Map<String, String> numbers = new LinkedHashMap<>();
        for (Long id : adminOrgIds) {
            DynamicObject org = DataStore.find("haos_adminorghr", id);
            if (org != null) {
                numbers.put(String.valueOf(id), org.getString("structnumber"));
            }
        }
        return numbers;
    }
}
