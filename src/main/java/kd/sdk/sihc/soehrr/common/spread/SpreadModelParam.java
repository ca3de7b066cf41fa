package kd.sdk.sihc.soehrr.common.spread;

import kd.bos.form.IFormView;
import kd.bos.form.control.Spread;

/**
 * What a spreadsheet plug-in hands to the services: the view, its spreadsheet control, the sheets and the
 * current selection.
 */
public class SpreadModelParam {
    private final IFormView view;
    private final String spreadKey;
    private final SheetManager sheetManager;
    private final SpreadSelector selector;

    public SpreadModelParam(IFormView view, String spreadKey, SheetManager sheetManager, SpreadSelector selector) {
        this.view = view;
        this.spreadKey = spreadKey;
        this.sheetManager = sheetManager;
        this.selector = selector;
    }

    public IFormView getView() {
        return view;
    }

    public Spread getSpread() {
        return view.getControl(spreadKey);
    }

    public SheetManager getSheetManager() {
        return sheetManager;
    }

    public SpreadSelector getSelector() {
        return selector;
    }
}
