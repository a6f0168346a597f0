/* Stand-in for the host platform: the application's operation log of imports. */
package kd.bos.form.util;

import host.Runner;

public final class ImportOperationLog {
    private static final ImportOperationLog INSTANCE = new ImportOperationLog();

    public static ImportOperationLog getInstance() {
        return INSTANCE;
    }

    public void createAppLog(String entity, String opName, String opDesc) {
        Runner.say("operation log " + entity + ": " + opName + ", " + opDesc);
    }

    public enum OperationEnum {
        IMPORT_SUCCESS("引入成功", "引入数据成功。"),
        IMPORT_FAIL("引入失败", "引入数据失败。");

        private final String opName;
        private final String opDescFormat;

        OperationEnum(String opName, String opDescFormat) {
            this.opName = opName;
            this.opDescFormat = opDescFormat;
        }

        public String getOpName() {
            return opName;
        }

        public String getOpDescFormat() {
            return opDescFormat;
        }
    }
}
