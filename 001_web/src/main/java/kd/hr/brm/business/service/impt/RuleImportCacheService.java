/*
 * Keeps correct-data sets in a static concurrent map keyed by import log id. Setting the same id
 * again replaces its set, and an unknown id gives null.
 */
package kd.hr.brm.business.service.impt;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.brm.common.model.RuleImpCorrectData;

/**
 * 导入纠错数据缓存，按导入日志 id
 */
public final class RuleImportCacheService {
    private static final Map<String, Set<RuleImpCorrectData>> CORRECT_DATA = new ConcurrentHashMap<>();

    private RuleImportCacheService() {
    }

    public static void setCorrectDataSet(String logId, Set<RuleImpCorrectData> correctDataSet) {
        CORRECT_DATA.put(logId, correctDataSet);
    }

    public static Set<RuleImpCorrectData> getCorrectDataSet(String logId) {
        return CORRECT_DATA.get(logId);
    }
}
