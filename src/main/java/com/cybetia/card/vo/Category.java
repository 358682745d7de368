/*
 * Holds a category value (id, display name, parent id, plus count and picture tag id) and a fixed
 * set of shared top-level instances, each with parent 0. getCategory turns a display name into one
 * of those shared instances, and the static helpers decide category matches by comparing ids only.
 * Because matching is by id, a separately built or deserialized copy still matches the shared
 * constant with the same id.
 */
package com.cybetia.card.vo;

import java.io.Serializable;

public class Category implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;

	public int id;

	public int parent;

	private int count;

	private int pictureTagID;

	/**
	 * These shared instances are public and non-final, so a setter called on one changes it for
	 * every user of that constant.
	 */
	public static Category C_ALL = new Category(0, "全部", 0);
	public static Category C_FOOD = new Category(1, "美食", 0);
	public static Category C_FACE = new Category(2, "美容", 0);
	public static Category C_STORE = new Category(3, "购物", 0);
	public static Category C_FUNNY = new Category(4, "娱乐", 0);
	public static Category C_HOTEL = new Category(5, "住宿", 0);
	public static Category C_MED = new Category(6, "医疗", 0);
	public static Category C_EUD = new Category(7, "教育", 0);
	public static Category C_CAMERA = new Category(8, "摄影", 0);
	public static Category C_SPORT = new Category(9, "健身", 0);
	public static Category C_LEISURE = new Category(10, "休闲", 0);
	public static Category C_BABY = new Category(11, "婴童", 0);
	public static Category C_FLOWER = new Category(12, "花艺", 0);
	public static Category C_OTHER = new Category(13, "其他", 0);

	public static Category C_CLOUDSHOP = new Category(14, "云店", 0);

	public static Category C_COUPON = new Category(15, "优惠", 0);

	public Category(int id, String name, int parent) {
		this.id = id;
		this.name = name;
		this.parent = parent;
	}

	public Category() {
		super();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getParent() {
		return parent;
	}

	public void setParent(int parent) {
		this.parent = parent;
	}

	/**
	 * Throws NullPointerException on a null name. Any name not in the chain below falls back to
	 * C_ALL, including the names of C_CLOUDSHOP and C_COUPON.
	 */
	public static Category getCategory(String category) {
		Category returnC = Category.C_ALL;
		if (category.equals(Category.C_ALL.name)) {
			returnC = Category.C_ALL;
		} else if (category.equals(Category.C_FOOD.name)) {
			returnC = Category.C_FOOD;
		} else if (category.equals(Category.C_FACE.name)) {
			returnC = Category.C_FACE;
		} else if (category.equals(Category.C_STORE.name)) {
			returnC = Category.C_STORE;
		} else if (category.equals(Category.C_FUNNY.name)) {
			returnC = Category.C_FUNNY;
		} else if (category.equals(Category.C_HOTEL.name)) {
			returnC = Category.C_HOTEL;
		} else if (category.equals(Category.C_MED.name)) {
			returnC = Category.C_MED;
		} else if (category.equals(Category.C_EUD.name)) {
			returnC = Category.C_EUD;
		} else if (category.equals(Category.C_CAMERA.name)) {
			returnC = Category.C_CAMERA;
		} else if (category.equals(Category.C_SPORT.name)) {
			returnC = Category.C_SPORT;
		} else if (category.equals(Category.C_LEISURE.name)) {
			returnC = Category.C_LEISURE;
		} else if (category.equals(Category.C_BABY.name)) {
			returnC = Category.C_BABY;
		} else if (category.equals(Category.C_FLOWER.name)) {
			returnC = Category.C_FLOWER;
		} else if (category.equals(Category.C_OTHER.name)) {
			returnC = Category.C_OTHER;
		}
		return returnC;
	}

	/**
	 * 比较分类，如果两个分类的id相等，或者第一个分类的父类是第二个分类，则认为同一类
	 * 
	 * @param catInCategory
	 * @param data
	 * @return
	 */
	public static boolean compareCategory(Category catInCategory, Category data) {
		// Looks only one level up, through the first argument's parent. For example, a category
		// with id 21 and parent 1 matches C_FOOD (id 1), but swapping the arguments gives false.
		// Every top-level category (parent 0) matches C_ALL (id 0) when C_ALL is passed second.
		return catInCategory.id == data.id || catInCategory.parent == data.id;
	}

	/**
	 * 判断一个分类是否是 优惠 是的话返回true，否则返回false
	 * 
	 * @param data
	 * @return
	 */
	public static boolean categoryToCoupon(Category data) {
		return Category.C_COUPON.id == data.id;
	}

	/**
	 * 判断一个分类是否是 云店 是的话返回true，否则返回false
	 * 
	 * @param data
	 * @return
	 */
	public static boolean categoryToCloudShop(Category data) {
		return Category.C_CLOUDSHOP.id == data.id;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getPictureTagID() {
		return pictureTagID;
	}

	public void setPictureTagID(int pictureTagID) {
		this.pictureTagID = pictureTagID;
	}

}
