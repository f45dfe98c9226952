package com.ralvador.chbbs.activities;

import java.util.ArrayList;

/**
 * One award notice: its title, the kind of activity and its winners.
 */
public class Award_Item {
	String title;
	String type;
	ArrayList<Award_Couple> infoList;

	public String getTitle() {
		return title;
	}
	public String getType() {
		return type;
	}
	public ArrayList<Award_Couple> getInfoList() {
		return infoList;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setInfoList(ArrayList<Award_Couple> infoList) {
		this.infoList = infoList;
	}
}
