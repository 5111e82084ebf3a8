package com.renvivex.module.user.entity;

/**
 * A user as the server sends it. A new one has sex -1 and no birthday, so a partial update built
 * from it sends only the fields that were set.
 */
public class User {
	private int id;
	private String token;
	private String username;
	private boolean registered;
	private String nickname;
	private String realname;
	/**
	 * 0 female, any other value male, -1 not set.
	 */
	private int sex = -1;
	/**
	 * yyyy-MM-dd, or null when not set.
	 */
	private String birthday;
	private String avatar;
	private String homeimage;

	public int getId() {
		return id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUserName() {
		return username;
	}

	public boolean isRegistered() {
		return registered;
	}

	public String getNickName() {
		return nickname;
	}

	public User setNickName(String nickname) {
		this.nickname = nickname;
		return this;
	}

	public String getRealName() {
		return realname;
	}

	public User setRealName(String realname) {
		this.realname = realname;
		return this;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public User setBirthday(String birthday) {
		this.birthday = birthday;
		return this;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getHomeImage() {
		return homeimage;
	}

	public void setHomeImage(String homeimage) {
		this.homeimage = homeimage;
	}
}
