package kd.sihc.soehrr.business.domain.reversecheck;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReverseCheckDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sihc.soehrr.business.application.fastautofill.FastAutoFillService;
import kd.sihc.soehrr.business.domain.quickfill.AutoGetNumFormHelper;

/**
 * Reverse check of a fast-fill cell: the list of the data-source records its value was computed from.
 */
public class ReverseCheckService {
    private static final ReverseCheckService INSTANCE = new ReverseCheckService();

    public static ReverseCheckService ins() {
        return INSTANCE;
    }

    public ReverseCheckDto getReverseCheckByCache(CacheObjInvoker invoker) {
        return AutoGetNumFormHelper.getReverseCheckByCache(invoker);
    }

    /**
     * Opens, as a modal list of the quick-fill data source, the records behind the cell (those of the tasks the
     * fill task quotes), with the unit, the template and the cell's value as custom parameters.
     */
    public void showReverseCheckF7List(IFormView view, Long fillTaskId, RapidAccessDto rapidAccess, ReverseCheckDto reverseCheck,
                                       int[] rows, int[] cols, String exeUnitName, String rpttplNameWithNumber, String cellValue) {
        List<Long> ids = FastAutoFillService.ins().getReverseCheckDataIds(fillTaskId, rapidAccess, rows, cols);
        ListShowParameter parameter = ShowFormHelper.createShowListForm(rapidAccess.getDataSource(), false);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids == null ? new ArrayList<Long>() : ids));
        parameter.setCustomParam("filltask", fillTaskId);
        parameter.setCustomParam("reversecheck", reverseCheck == null ? null : reverseCheck.getId());
        parameter.setCustomParam("exeunitname", exeUnitName);
        parameter.setCustomParam("rpttplname", rpttplNameWithNumber);
        parameter.setCustomParam("cellvalue", cellValue);
        view.showForm(parameter);
    }
}
