/*
 * Reads soehrr_gzreport rows: the training and competition entries of one header, the fill task
 * ids of several headers, and whether an outside person with a given name and company is already
 * recorded.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class GzReportQueryService {

	private static HRBaseServiceHelper hrBaseServiceHelper=new HRBaseServiceHelper("soehrr_gzreport");

	/**
	 * 通过培训情况主表查询从表内容
	 * @param id 主表id
	 * @return 从表内容
	 */
	public DynamicObjectCollection queryTrainEntityById(Long id) {
		// Header fields are selected alongside the trainentity fields, so callers can tell which
		// report and fill task the training values belong to.
		return hrBaseServiceHelper.queryOriginalCollection("id,name,number,filltask,trainentity.id,trainentity.trainproject,trainentity.trainday,trainentity.trainclass,trainentity.trainchannel,trainentity.abroadtrain",
				new QFilter("id",QCP.equals,id).toArray());
	}

	/**
	 * 通过竞赛情况主表查询从表内容
	 * @param id 主表id
	 * @return 从表内容
	 */
	public DynamicObjectCollection queryCompeteEntityById(Long id) {
		// Same shape as the training query, but it selects the competeentity fields.
		return hrBaseServiceHelper.queryOriginalCollection("id,name,number,filltask,competeentity.id,competeentity.competeproject,competeentity.competecategory,competeentity.competeaward",
				new QFilter("id",QCP.equals,id).toArray());
	}

	/**
	 * 通过主表id查询实际填报单位
	 * @param ids 主表id
	 * @return 实际填报单位
	 */
	public List<Long> query(Object[] ids) {
		// Returns one filltask id per matched header; ids with no header are skipped, and headers
		// that share a fill task give repeated values.
		DynamicObject[] query = hrBaseServiceHelper.query("id,filltask",
				new QFilter("id", QCP.in, ids).toArray());
		return Arrays.stream(query).map(q-> q.getLong("filltask")).collect(Collectors.toList());
	}
	/**
	 * 根据姓名、单位判断数据是否在汇总表中存在
	 * @param name 姓名
	 * @param companyName 单位
	 * @return 是否存在
	 */
	public boolean isExistOutsidePerson(String name, String companyName) {
		// A match needs exactly the same name and company text plus persource "1"; rows with any
		// other persource are not counted.
		return hrBaseServiceHelper.isExists(new QFilter("name",QCP.equals,name).and("companystr",QCP.equals,companyName).and("persource",QCP.equals,"1").toArray());
	}
}
