/*
 * Mutable holder for one article's text and sharing fields. Every String field starts as an empty
 * string, so a getter returns "" until a setter stores another value, and page starts at zero.
 */
package com.taldaro.newmedia.bean;

/**
 * The body of an article as the detail and page-image screens show and share it.
 */
public class BulletinDetailBean {
	/**
	 * Unlike BulletinBean, this class is not Serializable, so it cannot be put into an Intent
	 * extra the way a BulletinBean is.
	 */
	private String id = "";
	private String title = "";
	private String date = "";
	private String content = "";
	private String source = "";
	private int page;
	private String shareUrl = "";
	private String description = "";
	private String appIconUrl = "";

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAppIconUrl() {
		return appIconUrl;
	}

	public void setAppIconUrl(String appIconUrl) {
		this.appIconUrl = appIconUrl;
	}
}
