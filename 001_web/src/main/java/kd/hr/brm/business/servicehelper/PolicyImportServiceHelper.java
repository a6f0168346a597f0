/*
 * Deletes every temporary import row stored under the given log id, whatever entity or batch it
 * belongs to.
 */
package kd.hr.brm.business.servicehelper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DeleteServiceHelper;

/**
 * 方案导入的临时存储(brm_importtmp)
 */
public class PolicyImportServiceHelper {
    public void clearAllTmpData(Long logId) {
        DeleteServiceHelper.delete("brm_importtmp", new QFilter[] {new QFilter("logid", "=", logId)});
    }
}
