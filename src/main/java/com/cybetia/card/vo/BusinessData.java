package com.cybetia.card.vo;

/**
 * 业务类型的数据实体,如卡片,活动等,需要加载图片的
 */
public interface BusinessData {
}
