/*
 * Tests PolicyImportPlugin by writing an xlsx workbook with one sheet per entity and running an
 * import of type new, override or overridenew over a given starting data set. It then checks the
 * host output and what lands in brm_importtmp. run writes sheets from alternating name and
 * row-array arguments, with the header as the first row. importFile builds the script naming the
 * plugin and file, runs it in the temporary folder and returns the host output. all supplies six
 * linked sheets, and tmp reads the data staged for a number.
 */
package kd.hr.brm.formplugin.web.imt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import host.DataStore;
import host.Runner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;

public class PolicyImportPluginTest {
    /**
     * Header then rows. Child sheets refer to parents by number, such as policy P1 to scene S1.
     */
    private static final String[][] SCENES = {{"number", "name", "bizapp"}, {"S1", "考勤场景", "APP1"}};
    private static final String[][] TARGETS = {{"number", "name", "scene", "result"}, {"T1", "工龄指标", "S1", "1"}};
    private static final String[][] POLICIES = {{"number", "name", "scene", "policytype", "enableminfirst"},
        {"P1", "考勤方案", "S1", "decision_set", "true"}, {"P2", "决策表方案", "S1", "decision_table", "false"}};
    private static final String[][] BUS = {{"policy", "bu", "buname"}, {"P1", "BU1", "华南"}};
    /**
     * Rule R1 names two admin orgs, A1 and A2. Only A1 exists in the data sets used below.
     */
    private static final String[][] RULES = {{"policy", "rulenumber", "rulename", "ruleorder", "adminorg", "adminorgname"},
        {"P1", "R1", "规则一", "1", "A1,A2", "一部,二部"}, {"P1", "R2", "规则二", "2", "A1", "一部"}};
    /**
     * The table names A1 as 旧名, unlike its stored name 一部.
     */
    private static final String[][] TABLES = {{"policy", "number", "name", "ruleorder", "adminorg", "adminorgname"},
        {"P2", "D1", "决策表一", "1", "A1", "旧名"}};
    /**
     * Stored records with fixed ids, used by the override tests and by the clashes in new imports.
     */
    private static final String EXISTING = "{'brm_scene':[{'id':1500000000000000001,'number':'S1','name':'考勤场景'}],"
        + "'brm_target':[{'id':1500000000000000002,'number':'T1','name':'工龄指标'}],"
        + "'brm_policy_edit':[{'id':1500000000000000003,'number':'P1','name':'考勤方案'},{'id':1500000000000000004,'number':'P2','name':'决策表方案'}],"
        + "'brm_decisiontable':[{'id':1500000000000000005,'number':'D1','name':'决策表一'}],"
        + "'haos_adminorghr':[{'id':1500000000000000006,'number':'A1','name':'一部'}]}";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private List<String> run(String importType, String data, Object... sheets) throws Exception {
        // Every cell is written as a string, ruleorder included.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(dir.getRoot().toPath().resolve("p.xlsx"))) {
            // sheets alternates name and rows, so the loop steps by two. An odd count throws
            // ArrayIndexOutOfBoundsException.
            for (int s = 0; s < sheets.length; s += 2) {
                Sheet sheet = workbook.createSheet((String) sheets[s]);
                String[][] rows = (String[][]) sheets[s + 1];
                for (int r = 0; r < rows.length; r++) {
                    Row row = sheet.createRow(r);
                    for (int c = 0; c < rows[r].length; c++) {
                        row.createCell(c).setCellValue(rows[r][c]);
                    }
                }
            }
            workbook.write(out);
        }
        // The workbook has been written and closed by this point, before the import reads it.
        return importFile(importType, data);
    }

    private List<String> importFile(String importType, String data) throws Exception {
        JSONObject script = new JSONObject();
        script.put("data", JSON.parseObject(data));
        script.put("import", JSON.parseObject("{'plugin':'" + PolicyImportPlugin.class.getName() + "','file':'p.xlsx','importtype':'" + importType + "'}"));
        Runner.run(script, dir.getRoot().toPath());
        // Tests read row logs, the import summary and, as the last line, the correction data from
        // this output.
        return Runner.output();
    }

    private static Object[] all() {
        return new Object[] {"brm_scene", SCENES, "brm_target", TARGETS, "brm_policy_edit", POLICIES, "brm_policy_bu", BUS,
            "brm_policy_rule", RULES, "brm_decisiontable", TABLES};
    }

    private static DynamicObject tmp(String number) {
        // Takes the first staged row with that number. With no match the index throws.
        return (DynamicObject) DataStore.query("brm_importtmp", new QFilter("number", "=", number))[0].get("data");
    }

    @Test
    public void newIntoEmptyStoreLandsInTemporaryStorage() throws Exception {
        // brm_policy_edit is marked for audit, and A1 is the only admin org in the data set.
        List<String> out = run("new", "{'hbp_basedataconfig':[{'entity':'brm_policy_edit','audit':true}],"
            + "'haos_adminorghr':[{'id':1500000000000000006,'number':'A1','name':'一部'}]}", all());

        // Eight rows: one scene, one target, two policies, one business unit, two rules and one
        // table.
        assertTrue(out.toString(), out.stream().anyMatch(line -> line.matches("import log \\d+: rows 8, failed 0")));
        assertTrue(out.contains("operation log brm_policy_edit: 引入成功, 引入数据成功。"));
        // Five staged records: S1, T1, P1, P2 and D1. Business units and rules are staged inside
        // P1 as entries.
        assertEquals(5, DataStore.query("brm_importtmp").length);
        DynamicObject p1 = tmp("P1");
        assertEquals("A", p1.get("status"));
        assertEquals("C", tmp("S1").get("status"));
        assertEquals(2, p1.getDynamicObjectCollection("ruleentry").size());
        assertEquals("BU1", p1.getDynamicObjectCollection("buentry").get(0).getString("bu.number"));
        assertEquals("P2", tmp("D1").getString("policy.number"));
        String correction = out.get(out.size() - 1);
        // The last line lists each referenced org that is missing or differently named. BU1 and A2
        // are not found, A1 named 旧名 does not match, and A1 named 一部 is not listed.
        assertTrue(correction, correction.contains("bos_org BU1 华南 found=false matched=null") && correction.contains("A1 旧名 found=true matched=false")
            && correction.contains("A2 二部 found=false matched=null") && !correction.contains("A1 一部"));
    }

    @Test
    public void newOnExistingRowsIsLoggedClearsTmpAndWritesFailedRows() throws Exception {
        // A header plus 501 new scenes, N1 to N501.
        String[][] scenes = new String[502][];
        scenes[0] = SCENES[0];
        for (int i = 1; i < scenes.length; i++) {
            scenes[i] = new String[] {"N" + i, "场景" + i};
        }
        // P1 and P2 already exist, so the run holds 501 scenes plus two clashing policies, 503
        // rows in all.
        List<String> out = run("new", EXISTING, "brm_scene", scenes, "brm_policy_edit", POLICIES);

        // One clash fails the whole import: all 503 rows count as failed and nothing stays staged.
        assertEquals(0, DataStore.query("brm_importtmp").length);
        assertTrue(out.contains("log brm_policy_edit row 2: 编码 P1 已存在。"));
        assertTrue(out.contains("log brm_policy_edit row 3: 编码 P2 已存在。"));
        assertTrue(out.stream().anyMatch(line -> line.matches("import log \\d+: rows 503, failed 503")));
        String file = out.stream().filter(line -> line.startsWith("failed rows file: ")).findFirst().get().substring(18);
        try (Workbook failed = WorkbookFactory.create(FileServiceFactory.getAttachmentFileService().getInputStream(file))) {
            // The failed-rows file keeps the header and all 501 scene rows.
            assertEquals(502, failed.getSheet("brm_scene").getPhysicalNumberOfRows());
            // Row index 2 is P2. Its message sits in column 5, just after the five header columns.
            assertEquals("编码 P2 已存在。", failed.getSheet("brm_policy_edit").getRow(2).getCell(5).getStringCellValue());
        }
        assertTrue(out.contains("operation log brm_policy_edit: 引入失败, 引入数据失败。"));
        // No correction data is written when the import fails here.
        assertEquals("correction data: none", out.get(out.size() - 1));
    }

    @Test
    public void overrideKeepsIdsAndNeedsExistingRows() throws Exception {
        List<String> out = run("override", EXISTING, all());

        assertTrue(out.toString(), out.stream().anyMatch(line -> line.matches("import log \\d+: rows 8, failed 0")));
        // Override keeps the stored ids and links P1 to the stored scene id.
        assertEquals(1500000000000000003L, tmp("P1").get("id"));
        assertEquals(1500000000000000005L, tmp("D1").get("id"));
        assertEquals(1500000000000000001L, tmp("P1").get("scene.id"));

        // Over an empty store, override refuses S1 because it does not exist.
        out = run("override", "{}", "brm_scene", SCENES);
        assertTrue(out.contains("log brm_scene row 2: 编码 S1 不存在，无法覆盖。"));

        // overridenew keeps the id of the existing S1 and stages the new S2 without one.
        out = run("overridenew", EXISTING, "brm_scene", new String[][] {{"number", "name"}, {"S1", "考勤场景"}, {"S2", "新场景"}});
        assertEquals(1500000000000000001L, tmp("S1").get("id"));
        assertEquals(null, tmp("S2").get("id"));
    }

    @Test
    public void unreadableWorkbookEndsAsFailed() throws Exception {
        // Plain text bytes under an xlsx name make opening the workbook fail. The error is logged
        // on brm_scene row 2.
        Files.write(dir.getRoot().toPath().resolve("p.xlsx"), "not a workbook".getBytes("UTF-8"));
        List<String> out = importFile("new", "{}");

        assertTrue(out.toString(), out.contains("log brm_scene row 2: Can't open workbook - unsupported file type: UNKNOWN"));
        assertTrue(out.contains("operation log brm_policy_edit: 引入失败, 引入数据失败。"));
        // Progress still reaches 100%, three lines before the end of the output.
        assertEquals("progress 100%", out.get(out.size() - 3));
    }

    @Test
    public void rowFaultsAreLoggedOnTheirRows() throws Exception {
        // Faults: an empty number, a target whose scene S9 is in neither the store nor the file, a
        // rule whose policy P9 is missing, and a target name already taken by T2 in the same file.
        List<String> out = run("new", "{}", "brm_scene", new String[][] {SCENES[0], SCENES[1], {"", "无编码场景"}},
            "brm_target", new String[][] {TARGETS[0], {"T2", "考勤场景指标", "S9"}, {"T3", "考勤场景指标", "S1"}},
            "brm_policy_rule", new String[][] {RULES[0], {"P9", "R1", "规则一"}});

        assertTrue(out.contains("log brm_scene row 3: number 不能为空。"));
        assertTrue(out.contains("log brm_target row 2: scene S9 不存在，也不在本次导入中。"));
        assertTrue(out.contains("log brm_policy_rule row 2: policy P9 不存在，也不在本次导入中。"));
        assertTrue(out.contains("log brm_target row 3: 名称 考勤场景指标 已被编码 T2 使用。"));
        // The valid S1 row logs nothing, yet with faults elsewhere nothing is staged.
        assertFalse(out.stream().anyMatch(line -> line.startsWith("log brm_scene row 2")));
        assertEquals(0, DataStore.query("brm_importtmp").length);
    }
}
