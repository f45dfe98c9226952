/*
 * Holds one winner's name and award text, which AwardItemAdapter joins into a row's winner line.
 */
package com.ralvador.chbbs.activities;

public class Award_Couple {
	String name;
	String award;
	
	public String getName() {
		return name;
	}
	public String getAward() {
		return award;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setAward(String award) {
		this.award = award;
	}
	
	
}
