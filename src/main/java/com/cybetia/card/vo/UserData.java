/*
 * Keeps the current user in one static instance that getUser hands out and that logout swaps for a
 * new one. Fetch it through getUser each time, because a reference kept from before logout still
 * shows the old user's fields and cards. A fresh instance starts with an empty card list, login
 * and local false, and every string null.
 */
package com.cybetia.card.vo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * The signed-in user of this process (one shared instance), with the cards the user owns.
 */
public class UserData {
	/**
	 * Told once after the next successful login, then cleared.
	 */
	public interface LoginBrodcast {
		void userLogin();
	}

	/**
	 * Public and static, so any code may set or clear it; nothing in this class calls userLogin.
	 */
	public static LoginBrodcast loginBrodcast;

	private static UserData user = new UserData();

	public static UserData getUser() {
		return user;
	}

	/**
	 * Whether the user owns a card of the card rule rid.
	 */
	public static boolean haveRealCard(int rid) {
		// Linear scan of the current user's own cards. An empty list, as on a fresh or logged-out
		// user, gives false.
		for (int i = 0; i < user.getOwnCards().size(); i++) {
			if (user.getOwnCards().get(i).getRid() == rid) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ends the session: the user of this process is a guest again, as on a start with no saved
	 * login, and the saved password and user data are forgotten, so the next start does not log in
	 * again. The saved user name stays to prefill the login form.
	 */
	public static void logout(Context context) {
		// The instance is replaced before the preferences are touched, so the in-memory session
		// ends whatever commit returns.
		user = new UserData();
		SharedPreferences sp = context.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove("password");
		editor.remove("userdata");
		// commit writes synchronously, unlike apply, so the two keys are already removed on disk
		// when logout returns.
		editor.commit();
	}

	private ArrayList<CardRealData> ownCards = new ArrayList<CardRealData>();

	/**
	 * Returns the live list, not a copy, so callers add and remove the user's cards through it.
	 */
	public ArrayList<CardRealData> getOwnCards() {
		return ownCards;
	}

	private int id;
	private String name;
	private String password;
	private String realName;
	private String phone;
	private String birth;
	private String email;
	private String address;
	private String identity;
	private int sex;
	private boolean login;
	private boolean local;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getBirth() {
		return birth;
	}

	public void setBirth(String birth) {
		this.birth = birth;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}
}
