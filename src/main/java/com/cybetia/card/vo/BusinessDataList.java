/*
 * Wraps an array of business data items.
 */
package com.cybetia.card.vo;

public class BusinessDataList {
	/** 业务数据数组 */
	private BusinessData[] datas;

	public BusinessData[] getDatas() {
		return datas;
	}

	public void setDatas(BusinessData[] datas) {
		this.datas = datas;
	}
}
