package com.ralvador.chbbs.entity;

/**
 * One row of a list: a thread, post, activity, favourite, comment or home tile. Screens fill the
 * public fields directly or through the accessors. It is also a row of TvDb (favourites and thread
 * history): the fields are the columns and id is the primary key.
 */
public class AppInfo implements java.io.Serializable {
	public int id;
	public int num;
	public int kind;
	public int views;
	public int replies;
	public int imageId;
	public String title;
	public String name;
	public String type;
	public String dateline;
	public String imageUrl;
	public String authorId;
	public String item1;
	public String item2;
	public String item3;
	public String item4;
	public boolean hideReply;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDateline() {
		return dateline;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getAuthorId() {
		return authorId;
	}
}
