/*
 * Card rule list whose clear sets each card's four image references to null before emptying, while
 * clearWithoutImg empties the list and leaves the images set.
 */
package com.cybetia.card.vo;

import java.util.ArrayList;

/**
 * 卡片列表
 */
public class CardList extends ArrayList<CardRuleData> {

	private static final long serialVersionUID = 1L;
	
	@Override
	public void clear() {
		// 释放每张卡片的图片引用
		for (int i = 0; i < this.size(); i++) {
			CardRuleData card = this.get(i);
			card.setSmallColorImage(null);
			card.setSmallGrayImage(null);
			card.setBigColorImage(null);
			card.setBigGrayImage(null);
		}
		super.clear();
	}
	/**
	 * 清理list,但不回收图片
	 */
	public void clearWithoutImg() {
		super.clear();
	}
}
