/* Stand-in for the host platform: records the end of an import in its log. */
package kd.bos.data;

import host.Runner;

public final class ImportLogHelper {
    private ImportLogHelper() {
    }

    public static void logAll(Object logId, String info, int total, int failed) {
        Runner.say("import log " + logId + ": rows " + total + ", failed " + failed);
    }
}
