/*
 * Holds one goods entry as plain values with a get and set pair for each field, and no logic.
 */
package com.ralvador.chbbs.pointsclub;

/**
 * One goods tile of the points club list.
 */
public class PointsItemInfo {
	private int id;
	private String name;
	/**
	 * The picture is kept as the string it was given.
	 */
	private String pic;
	/**
	 * Discount, price, sold and stock are separate ints; nothing here derives one from another or
	 * checks that they are non-negative.
	 */
	private int discount;
	private int price;
	private int sold;
	private int stock;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getPic() {
		return pic;
	}

	public void setDiscount(int discount) {
		this.discount = discount;
	}

	public int getDiscount() {
		return discount;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getPrice() {
		return price;
	}

	public void setSold(int sold) {
		this.sold = sold;
	}

	public int getSold() {
		return sold;
	}

	public void setStock(int stock) {
		this.stock = stock;
	}

	public int getStock() {
		return stock;
	}
}
