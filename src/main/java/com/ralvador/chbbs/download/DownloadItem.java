package com.ralvador.chbbs.download;

import java.io.Serializable;

/**
 * One downloadable file, read by fastjson from the download list: the bean properties are its JSON
 * keys tid, subject, name, img, cd_size and cd_count. Serializable: it travels as the "KEY" extra.
 */
public class DownloadItem implements Serializable {
	private int tid;
	private String subject;
	private String name;
	private String img;
	private String cd_size;
	private String cd_count;

	public void setTid(int tid) {
		this.tid = tid;
	}

	public int getTid() {
		return tid;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSubject() {
		return subject;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getImg() {
		return img;
	}

	public void setCd_size(String cd_size) {
		this.cd_size = cd_size;
	}

	public String getCd_size() {
		return cd_size;
	}

	public void setCd_count(String cd_count) {
		this.cd_count = cd_count;
	}

	public String getCd_count() {
		return cd_count;
	}
}
