/*
 * Imports scenes, targets, policies, policy entries and decision tables from uploaded Excel files.
 * resolveExcel reads each file through PolicyImportSheetHandler, which queues rows per URL.
 * importData then drains each queue in batches and sends every row, by its sheet number, to the
 * scene, target or policy service. Those services build records into a per-file preload map that
 * all batches share, and each batch's records are saved as tmp data. Once any sheet logger holds
 * an error, later saves are skipped, tmp data is cleared, unlogged rows are marked failed, and the
 * failed rows are written out again at the end.
 */
package kd.hr.brm.formplugin.web.imt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.brm.business.service.export.RuleExportTransferIdUtil;
import kd.hr.brm.business.service.impt.PolicyDataPreHandler;
import kd.hr.brm.business.service.impt.PolicyImportFailedSheetHandler;
import kd.hr.brm.business.service.impt.PolicyImportService;
import kd.hr.brm.business.service.impt.PolicyImportSheetHandler;
import kd.hr.brm.business.service.impt.RuleImportCacheService;
import kd.hr.brm.business.service.impt.SceneParamsImportService;
import kd.hr.brm.business.service.impt.TargetImportService;
import kd.hr.brm.business.servicehelper.PolicyImportServiceHelper;
import kd.hr.brm.common.constants.PolicyImportConstants;
import kd.hr.brm.common.enums.PolicyImportEntityEnum;
import kd.hr.brm.common.model.RuleImpCorrectData;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;

/**
 * @Description: 方案导入后台处理插件
 */
public class PolicyImportPlugin extends BatchImportPlugin implements PolicyImportConstants {
    private static final Log LOGGER = LogFactory.getLog(PolicyImportPlugin.class);

    /**
     * Option key whose value ("new", "override" or "overridenew") picks the policy build method in
     * buildPolicyByImportType, and is also passed to the scene service.
     */
    public static final String IMPORT_TYPE = "importtype";

    /**
     * The three services get the same ctx option map in handleAuditConfig, so they see the audit
     * flags added there.
     */
    private final SceneParamsImportService sceneImportService = new SceneParamsImportService();
    private final TargetImportService targetImportService = new TargetImportService();
    private final PolicyImportService policyImportService = new PolicyImportService();

    /**
     * Sheet loggers keyed by sheet number. The plugin never adds entries itself; it passes the map
     * to PolicyImportSheetHandler and PolicyImportFailedSheetHandler, and it expects a "brm_scene"
     * entry wherever it logs general errors.
     */
    private final Map<String, ImportLogger> importLoggerMap = Maps.newHashMap();

    @Override
    protected void resolveExcel() {
        FileService service = FileServiceFactory.getAttachmentFileService();
        ExcelReader excelReader = new ExcelReader();

        for (String url : ctx.getAllUrls()) {
            // When a file fails to read, the error is logged against that URL's logger. If the
            // cause is a KDBizException its message goes to row 0; anything else is formatted and
            // logged at row 3.
            try (InputStream in = service.getInputStream(url)) {
                excelReader.read(in, new PolicyImportSheetHandler(ctx, url, importLoggerMap));
            } catch (Exception ex) {
                Throwable t = ex.getCause();
                if (t instanceof KDBizException) {
                    ctx.getLogger(url).log(0, t.getMessage());
                } else {
                    ctx.getLogger(url).log(3, ImportLogger.formatException(ex));
                }
                LOGGER.error(ex);
                JSONObject json = new JSONObject();
                json.put("errCode", ex.getMessage());
                // The errCode marker row is what importBatchData turns into an exception. Marking
                // resolve complete lets the consumer loop in fetchBatchQueueData end once the
                // queue is drained.
                ctx.getDataQueue(url).add(new ImportBillData(json, 0, 0));
                ctx.setResolveComplete(url);
            }
        }
    }

    @Override
    protected void importData() {
        // Must run before any batch is built, so the services already hold the audit options.
        handleAuditConfig();

        Map<String, Object> retdata = new HashMap<String, Object>(16);
        try {
            for (String url : ctx.getAllUrls()) {
                LinkedBlockingQueue<ImportBillData> dataQ = ctx.getDataQueue(url);
                List<int[]> delRows = new ArrayList<int[]>();
                ImportLogger importLogger = ctx.getLogger(url);
                importLogger.setDelRows(delRows);
                fetchBatchQueueData(ctx, url, dataQ);
            }
        } catch (Exception ex) {
            LOGGER.error("import_policy_error: ", ex);

            StringBuilder errorMsg = new StringBuilder();
            // Only the top stack frame is kept, so the message reads "<message>\nclassName:
            // Cls.method Line: n".
            StackTraceElement element = ex.getStackTrace()[0];
            errorMsg.append(ex.getMessage()).append("\n").append("className: ").append(element.getClassName()).append('.').append(element.getMethodName()).append(" Line: ").append(element.getLineNumber());

            // Logging to the scene sheet logger makes the error count in the failed total below.
            importLoggerMap.get("brm_scene").log(2, errorMsg.toString());
        } finally {
            // Runs on success and on failure, so the import log and the final 100% progress are
            // always written.
            retdata.put("complete", Boolean.TRUE);
            retdata.put("info", ctx.getUrlLoggers());
            int total = 0;
            int failed = 0;
            // The sheet loggers are shared by all files, so they are summed once.
            for (Map.Entry<String, ImportLogger> loggerEntry : importLoggerMap.entrySet()) {
                ImportLogger logger = loggerEntry.getValue();
                total = total + logger.getTotal();
                failed = failed + logger.getLogCache().size();
            }
            for (String url : ctx.getAllUrls()) {
                // If any sheet logger holds an error, every uploaded file gets a failed-data
                // output, not only the file that failed.
                if (failed > 0) {
                    outputFailedData(url, ctx.getLogger(url));
                }
            }
            ImportLogHelper.logAll(ctx.getLogId(), JSON.toJSONString(retdata), total, failed);
            ctx.feedbackProgress(100, null, null);
        }

    }

    /**
     * 根据基础资料配置设置场景、方案、指标的审核选项
     */
    private void handleAuditConfig() {
        // The sceneAudit key guards the block, so the base-data audit config is read only on the
        // first call.
        if (!ctx.getOption().containsKey("sceneAudit")) {
            ctx.addOption("sceneAudit", HRBaseDataConfigUtil.getAudit("brm_scene"));
            ctx.addOption("policyAudit", HRBaseDataConfigUtil.getAudit("brm_policy_edit"));
            ctx.addOption("targetAudit", HRBaseDataConfigUtil.getAudit("brm_target"));

            sceneImportService.setImportOption(ctx.getOption());
            targetImportService.setImportOption(ctx.getOption());
            policyImportService.setImportOption(ctx.getOption());
        }
    }

    /**
     * 按批次从队列读取数据并导入
     */
    private void fetchBatchQueueData(ImportContext conf, String url, LinkedBlockingQueue<ImportBillData> dataQ) {
        // Counts consecutive empty polls. Each poll waits up to 10 seconds, and the check at the
        // loop top breaks once it exceeds 5. So six empty polls in a row (about a minute) end the
        // loop, which then carries on as if input had finished.
        int timeout = 0;
        // allPreData lives for the whole file, so names preloaded here and data added by one batch
        // are seen by the later batches.
        Map<String, Object> allPreData = Maps.newHashMapWithExpectedSize(16);
        Set<RuleImpCorrectData> allCorrectDataSet = Sets.newHashSetWithExpectedSize(16);
        // Starts at 1 and rises only after a non-empty batch, so batch ids are 1, 2, 3 and so on.
        int batchId = 1;

        PolicyDataPreHandler.queryAllPolicyAndTargetName(allPreData);

        try {
            // Loops until the resolver has finished this URL and every queued row has been taken.
            while (!(conf.isResolveComplete(url) && dataQ.isEmpty())) {
                if (timeout > 5) {
                    break;
                }
                List<ImportBillData> rowdatas = new ArrayList<ImportBillData>();
                // rowdatas is always new here, so needCount is always 500. With one polled row
                // plus up to 500 drained ones, a batch holds at most 501 rows.
                int needCount = 500 - rowdatas.size();
                if (rowdatas.isEmpty() && (needCount > 0)) {
                    // 最多等待10秒读取数据
                    ImportBillData rowdata = dataQ.poll(10, TimeUnit.SECONDS);
                    // A non-null but empty row counts the same as a poll timeout.
                    if (rowdata == null || rowdata.isEmpty()) {
                        if (rowdatas.isEmpty()) {
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info(conf.getBillFormId() + "...read...null");
                            }
                            timeout++;
                            continue;
                        }
                    } else {
                        rowdatas.add(rowdata);
                        dataQ.drainTo(rowdatas, needCount);
                        // Drained rows may include empty ones, which would otherwise reach the
                        // services.
                        rowdatas.removeIf(ImportBillData::isEmpty);
                    }
                }
                // Any row received resets the count, so only an unbroken run of empty polls can
                // end the loop.
                timeout = 0;
                if (rowdatas.size() > 0) {
                    this.importBatchData(rowdatas, conf.getOption(), allPreData, allCorrectDataSet, batchId);
                    batchId++;
                }

                feedbackProgressDealWith(conf, importLoggerMap);
                rowdatas.clear();
            }
        } catch (Exception ex) {
            // Any exception, including the errCode marker, clears tmp data, marks every row that
            // has no error yet, and records a failed operation. It returns before the correction
            // data is cached.
            LOGGER.error("import_policy_error: ", ex);

            handleExceptionFailed(conf, ex);

            importLoggerMap.get("brm_scene").log(2, ex.getMessage());
            feedbackProgressDealWith(conf, importLoggerMap);
            this.createOperationLog(false);
            return;
        }

        // Errors logged by the services end the file as failed even though no exception was
        // thrown.
        if (isFailed()) {
            handleFailed(conf);
            feedbackProgressDealWith(conf, importLoggerMap);
            this.createOperationLog(false);
            return;
        }

        feedbackProgressDealWith(conf, importLoggerMap);
        // Keeps only correction entries that were not found, or whose matched flag is null or
        // false. They are cached under the log id.
        Set<RuleImpCorrectData> finalCorrectDataSet = allCorrectDataSet.stream().filter(data -> (!data.getFound()) || (data.getMatched() == null || !data.getMatched())).collect(Collectors.toSet());
        RuleImportCacheService.setCorrectDataSet(conf.getLogId().toString(), finalCorrectDataSet);
        this.createOperationLog(true);
    }

    /**
     * Writes an application log for brm_policy_edit, using the success or failure operation name
     * and description.
     */
    private void createOperationLog(boolean status) {
        if (status) {
            ImportOperationLog.getInstance().createAppLog("brm_policy_edit", ImportOperationLog.OperationEnum.IMPORT_SUCCESS.getOpName(), ImportOperationLog.OperationEnum.IMPORT_SUCCESS.getOpDescFormat());
        } else {
            ImportOperationLog.getInstance().createAppLog("brm_policy_edit", ImportOperationLog.OperationEnum.IMPORT_FAIL.getOpName(), ImportOperationLog.OperationEnum.IMPORT_FAIL.getOpDescFormat());
        }
    }

    /**
     * @param rowdatas          数据集合
     * @param allPreData        所有的预处理数据
     * @param allCorrectDataSet 所有的纠错数据
     */
    private void importBatchData(List<ImportBillData> rowdatas, Map<String, Object> option, Map<String, Object> allPreData, Set<RuleImpCorrectData> allCorrectDataSet, int batchId) throws Exception {
        // Only the first row of a batch is checked for the marker queued by resolveExcel.
        if (rowdatas.get(0).getData().containsKey("errCode")) {
            throw new Exception((String) rowdatas.get(0).getData().get("errCode"));
        }

        // Loads into allPreData whatever existing data this batch's rows need before any row is
        // built.
        PolicyDataPreHandler.queryAllDataBeforeImport(allPreData, rowdatas);

        // These collections are filled by the policy and rule builders during this batch, then
        // consumed by handleCorrectPreData.
        Set<String> currHandlePolicyNums = Sets.newHashSetWithExpectedSize(16);
        Map<String, Set<String>> currHandleRuleNumMap = Maps.newHashMapWithExpectedSize(16);

        String importType = (String) option.get(IMPORT_TYPE);
        for (ImportBillData billData : rowdatas) {
            JSONObject rowJson = billData.getData();
            // rownum, sheetNum and data are the fields the sheet handler puts into each queued
            // row.
            int rowNum = rowJson.getIntValue("rownum");
            String sheetNum = rowJson.getString("sheetNum");
            JSONObject rowData = rowJson.getJSONObject("data");

            ImportLogger importLogger = importLoggerMap.get(sheetNum);
            // An unknown sheet number throws here, which fails the whole import through the catch
            // in fetchBatchQueueData.
            switch (Objects.requireNonNull(PolicyImportEntityEnum.getEnum(sheetNum))) {
                case SCENE:
                    sceneImportService.build(importType, rowNum, rowData, importLogger, allPreData, (Long) ctx.getLogId(), batchId);
                    break;
                case TARGET:
                    targetImportService.build(rowNum, rowData, importLogger, allPreData, (Long) ctx.getLogId(), batchId);
                    break;
                case POLICY_EDIT:
                    buildPolicyByImportType(currHandlePolicyNums, importType, rowNum, rowData, importLogger, allPreData, batchId);
                    break;
                case POLICY_ENTRY_BU:
                    policyImportService.buildBu(rowNum, rowData, importLogger, allPreData);
                    break;
                case POLICY_ENTRY_RULE:
                    policyImportService.buildRule(currHandleRuleNumMap, rowNum, rowData, importLogger, allPreData);
                    break;
                case DECISION_TABLE:
                    policyImportService.buildDecisionTab(rowNum, rowData, importLogger, allPreData, batchId);
                    break;
                default:
                    break;
            }
        }

        // isFailed checks every sheet logger, including errors from earlier batches and files.
        // After the first error, no later batch is saved.
        if (isFailed()) {
            return;
        }

        // Correction data is worked out from the built records before they are saved.
        handleCorrectPreData(currHandlePolicyNums, currHandleRuleNumMap, allPreData, allCorrectDataSet);

        // The tmp saves are what handleFailed and handleExceptionFailed remove, by calling
        // clearAllTmpData with the log id.
        sceneImportService.saveTmp(allPreData);
        targetImportService.saveTmp(allPreData);
        policyImportService.saveTmp(allPreData);
        policyImportService.saveDecisionTabTmp(allPreData);
    }

    private void handleCorrectPreData(Set<String> currHandlePolicyNums, Map<String, Set<String>> currHandleRuleNumMap, Map<String, Object> allPreData, Set<RuleImpCorrectData> allCorrectDataSet) {
        // The records to be saved are read from allPreData under fixed keys, and a missing key is
        // treated as empty.
        Map<String, DynamicObject> policyMap = (Map<String, DynamicObject>) allPreData.getOrDefault("policyColForSave", Maps.newHashMapWithExpectedSize(16));
        DynamicObjectCollection targetCol = (DynamicObjectCollection) allPreData.getOrDefault("targetColForSave", new DynamicObjectCollection());
        DynamicObjectCollection decisionTabTmpCol = (DynamicObjectCollection) allPreData.getOrDefault("decisionTabForSave", new DynamicObjectCollection());
        // Decision tables alone do not trigger correction parsing; there must be at least one
        // policy or target record.
        if (policyMap.isEmpty() && targetCol.isEmpty()) {
            return;
        }

        RuleExportTransferIdUtil transferIdUtil = new RuleExportTransferIdUtil();
        // Fills allCorrectDataSet from the policy numbers and rule numbers handled in this batch,
        // matched against the built policy, target and decision-table records.
        transferIdUtil.parseNumberForCorrectData(allCorrectDataSet, currHandlePolicyNums, currHandleRuleNumMap, policyMap.values().toArray(new DynamicObject[0]), targetCol.toArray(new DynamicObject[0]), decisionTabTmpCol.toArray(new DynamicObject[0]));

    }

    private void buildPolicyByImportType(Set<String> currHandlePolicyNums, String importType, int rowNum, JSONObject rowData, ImportLogger importLogger, Map<String, Object> allPreData, int batchId) {
        // A null import type throws a NullPointerException from this string switch, which fails
        // the whole import. An unknown type builds nothing for the row.
        switch (importType) {
            case "new":
                policyImportService.buildPolicyForNew(rowNum, rowData, importLogger, currHandlePolicyNums, allPreData, (Long) ctx.getLogId(), batchId);
                break;
            case "override":
                policyImportService.buildPolicyForUpdate(rowNum, rowData, importLogger, currHandlePolicyNums, allPreData, (Long) ctx.getLogId(), batchId);
                break;
            case "overridenew":
                policyImportService.buildPolicyForUpdateAndNew(rowNum, rowData, importLogger, currHandlePolicyNums, allPreData, (Long) ctx.getLogId(), batchId);
                break;
            default:
                break;
        }
    }

    /**
     * Progress is done over total across all sheet loggers, where done is deleted rows plus rows
     * with log entries. For example, 150 of 200 gives 75. 199 of 200 rounds to 100 but is reported
     * as 99, so only importData's finally reports completion. A total of 0 gives 0.
     */
    public static void feedbackProgressDealWith(ImportContext conf,
                                                Map<String, ImportLogger> importLoggerMap) {
        int failNum = 0;
        int total = 0;
        int done = 0;

        for (Map.Entry<String, ImportLogger> loggerEntry : importLoggerMap.entrySet()) {
            ImportLogger logger = loggerEntry.getValue();
            failNum = failNum + logger.getLogCache().size();
            total = total + logger.getTotal();
            done = done + logger.getDelRows().size() + logger.getLogCache().size();
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format(Locale.ROOT, "----import %s --batch", logger.getSrcFile()));
            }
        }

        int result = 0;
        if (total != 0) {
            result = Math.round((done * 1.0f / total) * 100);
        }

        conf.feedbackProgress(result == 100 ? 99 : result, total, failNum);

        LOGGER.info(String.format(Locale.ROOT, "--batch--succeed=%d--failed=%d", (total - failNum), failNum));
    }

    /**
     * Reads the original file again through the failed-sheet handler, which uses the shared sheet
     * loggers. An error here is logged at row 0 of the URL's logger instead of being thrown.
     */
    private void outputFailedData(String url, ImportLogger importLogger) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = service.getInputStream(url)) {
            new ExcelReader().read(in, new PolicyImportFailedSheetHandler(ctx, importLogger, service, importLoggerMap));
        } catch (Exception ex) {
            importLogger.log(0, ex);
        }
    }

    /**
     * True as soon as any sheet logger holds at least one log entry.
     */
    private boolean isFailed() {
        boolean isFailed = false;
        for (Map.Entry<String, ImportLogger> entry : importLoggerMap.entrySet()) {
            ImportLogger logger = entry.getValue();
            if (logger.getLogCache().size() > 0) {
                isFailed = true;
                break;
            }
        }
        return isFailed;
    }

    private void handleExceptionFailed(ImportContext conf, Exception ex) {
        PolicyImportServiceHelper importHelper = new PolicyImportServiceHelper();
        importHelper.clearAllTmpData((Long) conf.getLogId());

        StringBuilder errorMsg = new StringBuilder();
        StackTraceElement element = ex.getStackTrace()[0];
        errorMsg.append(ex.getMessage()).append("\n").append("className: ").append(element.getClassName()).append('.').append(element.getMethodName()).append(" Line: ").append(element.getLineNumber());

        importLoggerMap.forEach((key, importLogger) -> {
            Map<Integer, List<ImportLogger.ImportLog>> logCache = importLogger.getLogCache();
            // Row indexes run from 2 to total+1; for example, a total of 3 covers rows 2, 3 and 4.
            // Rows that already have entries keep their own message, and the rest get the
            // exception text.
            for (int i = 2; i < importLogger.getTotal() + 2; i++) {
                if (logCache.get(i) == null || logCache.get(i).isEmpty()) {
                    importLogger.log(i, errorMsg.toString());
                }
            }
        });
    }

    private void handleFailed(ImportContext conf) {
        PolicyImportServiceHelper importHelper = new PolicyImportServiceHelper();
        importHelper.clearAllTmpData((Long) conf.getLogId());

        importLoggerMap.forEach((key, importLogger) -> {
            Map<Integer, List<ImportLogger.ImportLog>> logCache = importLogger.getLogCache();
            // Rows without an error get an empty message, so every row counts as failed while the
            // rows that really failed keep their own errors.
            for (int i = 2; i < importLogger.getTotal() + 2; i++) {
                if (logCache.get(i) == null || logCache.get(i).isEmpty()) {
                    importLogger.log(i, "");
                }
            }
        });
    }

}
