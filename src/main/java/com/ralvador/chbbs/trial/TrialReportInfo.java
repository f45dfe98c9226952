/*
 * Holds one report as plain values filled through setters, with no logic. Every field is a String
 * or an int, so default Java serialization carries it whole between screens.
 */
package com.ralvador.chbbs.trial;

import java.io.Serializable;

/**
 * One trial report: its writer (name, head logo), title, text, picture and counts.
 * Serializable: it travels as the "data" extra to the report and comment screens.
 */
public class TrialReportInfo implements Serializable {
	private int id;
	private String title;
	private String desc;
	private String detail;
	private String image;
	private String name;
	private String headLogo;
	private String timeLine;
	/**
	 * status, comments, likes, grade and url have setters only, so they can't be read back through
	 * this class.
	 */
	private int status;
	private int comments;
	private int likes;
	/**
	 * grade is kept as text, unlike the int counts.
	 */
	private String grade;
	private String url;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getDetail() {
		return detail;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setHeadLogo(String headLogo) {
		this.headLogo = headLogo;
	}

	public String getHeadLogo() {
		return headLogo;
	}

	public void setTimeLine(String timeLine) {
		this.timeLine = timeLine;
	}

	public String getTimeLine() {
		return timeLine;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setComments(int comments) {
		this.comments = comments;
	}

	public void setLikes(int likes) {
		this.likes = likes;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The picture stored by setImage is read back here under the name imageUrl. There is no
	 * getImage, so the JavaBeans properties are image for writing and imageUrl for reading.
	 */
	public String getImageUrl() {
		return image;
	}
}
