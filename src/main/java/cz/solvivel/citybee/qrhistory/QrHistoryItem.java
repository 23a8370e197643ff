/*
 * Holds one stored scan as plain mutable fields with getters and setters and no checks.
 * CaptureActivity fills content, scanDate and type, and for app links also category and itemId; it
 * never sets name or categoryName.
 */
package cz.solvivel.citybee.qrhistory;

import java.util.Date;

/**
 * One scan of the QR history. type: 0 = other content, 1 = an item of CityBee (then itemId and
 * category name it, name is its name), 2 = a link.
 */
public class QrHistoryItem {
	private String content;
	private Date scanDate;
	/**
	 * A new item starts at 0, the value for other content, until setType is called.
	 */
	private int type;
	private String itemId;
	private String name;
	private String category;
	private String categoryName;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getScanDate() {
		return scanDate;
	}

	public void setScanDate(Date scanDate) {
		this.scanDate = scanDate;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
}
