package com.ralvador.chbbs.classes;

/**
 * One thread of a forum class list, read by fastjson from the "threadlist" array: the bean
 * properties are its JSON keys tid, title and summary.
 */
public class ClassesItemInfo {
	private int tid;
	private String title;
	private String summary;

	public void setTid(int tid) {
		this.tid = tid;
	}

	public int getTid() {
		return tid;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getSummary() {
		return summary;
	}
}
