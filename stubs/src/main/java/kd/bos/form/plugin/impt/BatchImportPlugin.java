/* Stand-in for the host platform: an import plug-in; the host resolves the workbook, then imports its rows. */
package kd.bos.form.plugin.impt;

public abstract class BatchImportPlugin {
    protected ImportContext ctx;

    public void run(ImportContext context) {
        ctx = context;
        resolveExcel();
        importData();
    }

    protected abstract void resolveExcel();

    protected abstract void importData();
}
