/* Stand-in for the host platform: one import: its files (urls) with their loggers and row queues, its options. */
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import host.Runner;
import kd.bos.entity.plugin.ImportLogger;

public class ImportContext {
    private final Object logId;
    private final String billFormId;
    private final Map<String, Object> option = new HashMap<>();
    private final Map<String, ImportLogger> urlLoggers = new LinkedHashMap<>();
    private final Map<String, LinkedBlockingQueue<ImportBillData>> queues = new HashMap<>();
    private final Set<String> resolved = new HashSet<>();

    public ImportContext(Object logId, String billFormId, String... urls) {
        this.logId = logId;
        this.billFormId = billFormId;
        for (String url : urls) {
            urlLoggers.put(url, new ImportLogger(url));
            queues.put(url, new LinkedBlockingQueue<>());
        }
    }

    public Set<String> getAllUrls() {
        return urlLoggers.keySet();
    }

    public ImportLogger getLogger(String url) {
        return urlLoggers.get(url);
    }

    public Map<String, ImportLogger> getUrlLoggers() {
        return urlLoggers;
    }

    public LinkedBlockingQueue<ImportBillData> getDataQueue(String url) {
        return queues.get(url);
    }

    public void setResolveComplete(String url) {
        resolved.add(url);
    }

    public boolean isResolveComplete(String url) {
        return resolved.contains(url);
    }

    public Object getLogId() {
        return logId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public void addOption(String key, Object value) {
        option.put(key, value);
    }

    public void feedbackProgress(int progress, Integer total, Integer failed) {
        Runner.say("progress " + progress + "%" + (total == null ? "" : " (rows " + total + ", failed " + failed + ")"));
    }
}
