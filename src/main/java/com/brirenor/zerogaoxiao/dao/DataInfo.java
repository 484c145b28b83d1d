/*
 * Maps one row of the datainfo table for ORMLite. The id is generated by the database when the row
 * is created, and the other three fields are plain columns. tag has a setter but no getter, so
 * code finds rows by tag through queries on the tag column.
 */
package com.brirenor.zerogaoxiao.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One stored image: its category tag, its text and the URL it was downloaded from. The file
 * itself is named by the MD5 of that URL.
 */
@DatabaseTable(tableName = "datainfo")
public class DataInfo {

	@DatabaseField(generatedId = true, columnName = "id")
	private int id;
	@DatabaseField(columnName = "tag")
	private String tag;
	@DatabaseField(columnName = "desc")
	private String desc;
	@DatabaseField(columnName = "download_url")
	private String download_url;

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDownload_url() {
		return download_url;
	}

	public void setDownload_url(String download_url) {
		this.download_url = download_url;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
