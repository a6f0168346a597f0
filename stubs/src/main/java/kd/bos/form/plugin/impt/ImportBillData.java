/* Stand-in for the host platform: one queued row of an import. */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final JSONObject data;

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }

    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }
}
