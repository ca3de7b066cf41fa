/*
 * Checks a range picked in a spreadsheet selector and, if it passes, writes it into the form's
 * target-value formula. doNotify reads the source range from the form's custom parameters, where
 * it is stored gzip-serialized, along with the template id and the sheet names. It skips the first
 * notification and rejects ranges whose size differs from the source, or that repeat the source on
 * the same sheet. Otherwise it turns the selection into a cell reference. assembleFormula prefixes
 * that reference with the span sheet number and either appends it to the current formula or
 * replaces the formula's last item.
 */
package kd.sihc.soehrr.business.listener.validator;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyListener;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.spantable.FormulaFormHelper;
import kd.sihc.soehrr.common.check.ExpressionSplitor;

public class AfterSelectValidatorListener implements NotifyListener {
    /**
     * Every input comes from this form's show parameters, page cache and model, and the result
     * goes back into its model.
     */
    private IFormView formView;

    public AfterSelectValidatorListener(IFormView formView) {
        this.formView = formView;
    }

    @Override
    public void doNotify(NotifyEvent event) {
        // The event parameter is cast directly, so the notifier must pass the newly selected
        // SpreadSelector.
        SpreadSelector selector = (SpreadSelector) event.getParam();
        String rptTplId = formView.getFormShowParameter().getCustomParam("soehrr_rpttpl");
        //源区域
        String selectorStr = formView.getFormShowParameter().getCustomParam("spread_selector");
        SpreadSelector source = (SpreadSelector) GzipTools.deSerializedBytes(selectorStr);
        // 首次选择时清除标记并直接返回
        String firstChoice = formView.getFormShowParameter().getCustomParam("firstChoice");
        // The flag is cleared and the show parameter re-cached, so only one notification is
        // skipped and later selections reach the checks below.
        if (HRStringUtils.isNotEmpty(firstChoice)) {
            formView.getFormShowParameter().setCustomParam("firstChoice", null);
            formView.cacheFormShowParameter();
            return;
        }
        // 目标值区域和源区域数量相等
        if (!source.checkIsParallelArea(selector)) {
            formView.showTipNotification(ResManager.loadKDString("“目标值区域”应和“源区域”行列数量相等，请重新选择“标值区域”。",
                    "AfterSelectValidatorListener_0", "sihc-soehrr-business"));
            return;
        }
        // 源区域和目标值区域不一致
        String newSheetName = formView.getFormShowParameter().getCustomParam("newSheetName");
        String sheetName = formView.getFormShowParameter().getCustomParam("number");
        // The same cells count as a duplicate only when newSheetName equals the number parameter,
        // so picking the same range on another sheet is accepted.
        if (source.equals(selector) && HRStringUtils.equals(newSheetName, sheetName)) {
            formView.showTipNotification(ResManager.loadKDString("“目标值区域”与“源区域”一致，请重新选择“目标值区域”。",
                    "AfterSelectValidatorListener_1", "sihc-soehrr-business"));
            return;
        }

        //表间公式组装
        String tabTableId = formView.getPageCache().get("cacheTabTable");
        // True when the template id string contains the tab table id cached in the page cache.
        boolean isMainTable = rptTplId.contains(tabTableId);
        String formulaBody = changeSelectPointToFormula(selector);
        String pageFormula = (String) formView.getModel().getValue("tarvalue");

        String resultFormula = assembleFormula(isMainTable, formulaBody, pageFormula);
        // The assembled text replaces the whole tarvalue field, not just the added part.
        formView.getModel().setValue("tarvalue", resultFormula);
    }

    /**
     * 组装公式
     *
     * @param isMainTable  目标值是否主表
     * @param formulaBody  公式主体
     * @param pageFormula  界面已选择的公式
     */
    private String assembleFormula(boolean isMainTable, String formulaBody, String pageFormula) {
        String sheetName = (String) formView.getModel().getValue("tarreport");

        // The raw tarreport value is mapped to its span sheet number before being used as the
        // reference prefix.
        sheetName = FormulaFormHelper.getSpanSheetNumber(sheetName);
        // An empty body gets no prefix. For example, body "B2:C3" on sheet number S1 becomes
        // "S1!B2:C3".
        if (HRStringUtils.isNotEmpty(formulaBody)) {
            formulaBody = sheetName + "!" + formulaBody;
        }
        if (HRStringUtils.isEmpty(pageFormula)) {
            pageFormula += formulaBody;
        } else {
            // A formula ending in an operator or parenthesis is waiting for an operand, so the
            // reference is appended: "S1!A1+" becomes "S1!A1+S1!B2:C3".
            if (pageFormula.trim().endsWith("+") || pageFormula.trim().endsWith("-") || pageFormula.trim().endsWith("*") ||
                pageFormula.trim().endsWith("/") || pageFormula.trim().endsWith("(") || pageFormula.trim().endsWith(")")) {
                pageFormula += formulaBody;
            } else {
                // Otherwise the last item produced by ExpressionSplitor is replaced. The text from
                // its last occurrence onward is cut, so a repeated selection swaps the previous
                // operand rather than concatenating onto it.
                List<String> expressions = ExpressionSplitor.splitItem(pageFormula);
                String lastExpressions = expressions.get(expressions.size() - 1);
                int lastIndex = pageFormula.lastIndexOf(lastExpressions);
                // If the last item cannot be found in the text, the formula is returned unchanged.
                if (lastIndex != -1) {
                    String beforeLastItem = pageFormula.substring(0, lastIndex);
                    pageFormula = beforeLastItem+ formulaBody;
                }
            }
        }
        return pageFormula;
    }

    /**
     * 获取表格选择的区域
     */
    private String changeSelectPointToFormula(SpreadSelector selector) {
        // Both corners are converted with ExcelUtils.xy2Pos. A one-cell selection yields only its
        // start position, and any other yields "start:end".
        String excelPoint1 = ExcelUtils.xy2Pos(selector.getStartCol(), selector.getStartRow());
        String excelPoint2 = ExcelUtils.xy2Pos(selector.getEndCol(), selector.getEndRow());
        String formula = excelPoint1;
        if (!HRStringUtils.equals(excelPoint1, excelPoint2)) {
            formula += ":" + excelPoint2;
        }
        return formula;
    }

}
