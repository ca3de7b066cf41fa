/*
 * Chooses the calculater once, in the constructor, and throws a KDBizException when the context
 * gives none for the info's type. calculate passes straight through to it. The reverse check reads
 * the id field of the calculater's reverse-check data set.
 */
package kd.sihc.soehrr.business.calculate.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.sihc.soehrr.business.calculate.Calculater;
import kd.sihc.soehrr.business.calculate.model.CalculateContext;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;

/**
 * Runs a report calculation with the calculater the context chooses for the info.
 */
public class CalculateService {
    private final Calculater calculater;

    public CalculateService(CalculateInfo calculateInfo) {
        calculater = new CalculateContext(calculateInfo).getCalculater();
        if (calculater == null) {
            throw new KDBizException("CalculateService: no calculater of type " + calculateInfo.getCalculaterType());
        }
    }

    public DataSet calculate() {
        return calculater.calculate();
    }

    /** The ids of the records behind the cell(s), each once. */
    public List<Long> getReverseCheckDataIds() {
        List<Long> ids = new ArrayList<>();
        // try-with-resources closes the data set once its rows are read, even if reading throws.
        try (DataSet dataSet = calculater.getReverseCheckDataSet()) {
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                // Null ids are skipped, and List.contains keeps ids unique in first-seen order at
                // the cost of a linear scan per row.
                if (id != null && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }
}
