/*
 * Shows a tip on a form view and logs the same message, prefixed with the form id and the operate
 * key of the operation that raised the event.
 */
package kd.hr.brm.formplugin.util;

import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 操作提示与操作日志
 */
public final class OperateLogUtil {
    private static final Log LOGGER = LogFactory.getLog(OperateLogUtil.class);

    private OperateLogUtil() {
    }

    /**
     * 显示提示并记录操作日志
     */
    public static void showTipAndWriteLog(IFormView view, BeforeDoOperationEventArgs args, String message) {
        view.showTipNotification(message);
        // The cast requires the event source to be an AbstractOperate. Any other source throws
        // ClassCastException after the tip is already shown.
        LOGGER.info(view.getFormShowParameter().getFormId() + " " + ((AbstractOperate) args.getSource()).getOperateKey() + ": " + message);
    }
}
