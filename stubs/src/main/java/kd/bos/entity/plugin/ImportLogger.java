/* Stand-in for the host platform: an import's messages by Excel row (shown unless empty), its row total and finished rows. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

import host.Runner;

public class ImportLogger {
    private final String srcFile;
    private final Map<Integer, List<ImportLog>> logCache = new TreeMap<>();
    private List<int[]> delRows = new ArrayList<>();
    private int total;
    private String failedFile;

    public ImportLogger(String srcFile) {
        this.srcFile = srcFile;
    }

    public void log(int row, String message) {
        if (StringUtils.isNotEmpty(message)) {
            Runner.say("log " + srcFile + " row " + row + ": " + message);
        }
        logCache.computeIfAbsent(row, key -> new ArrayList<>()).add(new ImportLog(message));
    }

    public void log(int row, Throwable error) {
        log(row, formatException(error));
    }

    public static String formatException(Throwable error) {
        return ExceptionUtils.getStackTrace(error);
    }

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<int[]> getDelRows() {
        return delRows;
    }

    public void setDelRows(List<int[]> delRows) {
        this.delRows = delRows;
    }

    public String getSrcFile() {
        return srcFile;
    }

    public String getFailedFile() {
        return failedFile;
    }

    public void setFailedFile(String failedFile) {
        this.failedFile = failedFile;
    }

    public static class ImportLog {
        private final String message;

        ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
