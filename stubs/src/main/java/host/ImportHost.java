/* Stand-in host: runs a script's "import" ({"plugin", "file", "importtype", "form"} or a list of them, each with
   optional "data" added to the store first); prints the tmp rows, failed-rows file and correction data. */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;

public final class ImportHost {
    private static long nextLogId = 1_800_000_000_000_000_001L;

    private ImportHost() {
    }

    public static void run(Object imports, Path dir) throws IOException {
        for (Object item : imports instanceof List ? (List<?>) imports : Collections.singletonList(imports)) {
            JSONObject spec = (JSONObject) item;
            if (spec.containsKey("data")) {
                DataStore.load((JSONObject) Runner.part(spec.get("data"), dir));
            }
            Long logId = nextLogId++;
            String url;
            try (InputStream in = Files.newInputStream(dir.resolve(spec.getString("file")))) {
                url = FileServiceFactory.getAttachmentFileService().upload("import/" + logId + ".xlsx", in);
            }
            Runner.say("import " + spec.getString("file") + " as " + spec.getString("importtype") + ", log " + logId);
            ImportContext ctx = new ImportContext(logId, spec.getString("form"), url);
            ctx.addOption("importtype", spec.getString("importtype"));
            Object correctData;
            try {
                ((BatchImportPlugin) Class.forName(spec.getString("plugin")).getDeclaredConstructor().newInstance()).run(ctx);
                correctData = Class.forName("kd.hr.brm.business.service.impt.RuleImportCacheService")
                    .getMethod("getCorrectDataSet", String.class).invoke(null, logId.toString());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            DynamicObject[] tmpRows = DataStore.query("brm_importtmp", new QFilter("logid", "=", logId));
            Runner.say("brm_importtmp rows: " + tmpRows.length);
            for (DynamicObject tmp : tmpRows) {
                Runner.say("  " + tmp.get("entitynumber") + " " + tmp.get("number") + " batch " + tmp.get("batchid") + " id " + tmp.get("data.id")
                    + " status " + tmp.get("data.status"));
            }
            if (ctx.getLogger(url).getFailedFile() != null) {
                Runner.say("failed rows file: " + FileServiceFactory.getAttachmentFileService().path(ctx.getLogger(url).getFailedFile()));
            }
            Runner.say("correction data: " + (correctData == null ? "none" : correctData));
        }
    }
}
