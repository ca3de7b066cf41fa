package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Sheet state of an open fill task.
 */
public class FillTaskHelper {

    /** The number of the active sheet: the model's sheetcombo, which the handler keeps on the active sheet. */
    public static String getActiveSheetName(IFormView view) {
        Object sheet = view.getModel().getValue("sheetcombo");
        return sheet == null ? null : sheet.toString();
    }

    /** The task's sheet numbers in grid order, as cached in the page under getCollectRpttplNumberAndNames. */
    public static List<String> getOrderSheetNamesByCache(IFormView view) {
        String sheetNumbers = view.getPageCache().getBigObject("getCollectRpttplNumberAndNames");
        return HRStringUtils.isEmpty(sheetNumbers) ? new ArrayList<>() : JSONArray.parseArray(sheetNumbers, String.class);
    }
}
