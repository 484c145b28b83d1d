/*
 * A plain mutable holder that pairs a tag string with a selected flag; until the setters run, the
 * tag is null and selected is false.
 */
package com.brirenor.zerogaoxiao.dao;

/**
 * A category tag and whether it is chosen for the main grid and the download.
 */
public class Category {

	private String category;
	private boolean selected;

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
