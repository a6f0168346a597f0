/* Stand-in for the host platform: base-data settings, rows of hbp_basedataconfig {entity, audit}. */
package kd.hr.hbp.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class HRBaseDataConfigUtil {
    private HRBaseDataConfigUtil() {
    }

    public static boolean getAudit(String entity) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("hbp_basedataconfig", "audit", new QFilter[] {new QFilter("entity", "=", entity)});
        return rows.length > 0 && rows[0].getBoolean("audit");
    }
}
