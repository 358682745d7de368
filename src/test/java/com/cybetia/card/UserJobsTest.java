/*
 * Tests registration, login, password recovery, profile and password edits, and logout against the
 * fake server in AppRunner.server. Most field checks go through small helpers that type into the
 * form, press its button and expect one refusal text. Fields typed earlier stay filled for later
 * cases. launch() starts a new process to prove what the server or the saved user kept, and
 * stopping the server and setting it to null makes the app run offline. pickBirthYearBefore links
 * the date slider to the text the profile shows.
 */
package com.cybetia.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cybetia.card.activity.BusinessCardActivity;
import com.cybetia.card.activity.BusinessLoginRegActivity;
import com.cybetia.card.activity.BusinessPhysicalCardActivity;
import com.cybetia.card.activity.BusinessUserGetPwdActivity;
import com.cybetia.card.activity.BusinessUserInfoModifyActivity;
import com.cybetia.card.activity.BusinessUserInfoPreviewActivity;
import com.cybetia.card.activity.PhysicalCardAddAndInfoActivity;
import com.cybetia.card.activity.ProductionInfoActivity;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs J23–J27: register, log in, recover the password, edit the profile, change the password, log out. */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {

	@Test
	public void registerRefusesEachBadFieldAndATakenName() {
		AppRunner app = toLoginReg(AppRunner.toMain());
		// Declining the agreement leaves registration refused with the agreement text, even with a
		// valid name and password.
		app.tap(R.id.userAgree);
		app.until(ProductionInfoActivity.class);
		app.tap(R.id.denial);
		app.until(BusinessLoginRegActivity.class);
		register(app, "newbie", "abc123", "请先阅读并同意用户条款");
		app.tap(R.id.userAgree);
		app.until(ProductionInfoActivity.class);
		app.tap(R.id.agree);
		app.until(BusinessLoginRegActivity.class);
		// Each case changes one field of the valid pair newbie/abc123. The form keeps whatever was
		// typed last, so the order of cases matters.
		register(app, "", "abc123", "请输入用户名!");
		register(app, "newbie", "", "请输入密码!");
		register(app, "新人", "abc123", "用户名不能含有中文和特殊符号!");
		register(app, "newbie", "abc_123", "密码不能含有中文和特殊符号!");
		// The name is n followed by 49 digits, 50 letters in all, past the 48 limit.
		register(app, "n1234567890123456789012345678901234567890123456789", "abc123", "用户名必须少于48个字母!");
		// abc12 has five characters. abc123, with six, passes everywhere else, so six is the
		// shortest password accepted.
		register(app, "newbie", "abc12", "密码必须大于6位!");
		// This password has 21 characters, over the 20 limit.
		register(app, "newbie", "abc123456789012345678", "密码必须小于20位!");
		// One letter is refused, while newbie, with six, passes.
		register(app, "n", "abc123", "用户名必须多于2个字母!");
		app.type(R.id.userEmail, "newbie@");
		register(app, "newbie", "abc123", "邮箱格式错误...");
		app.type(R.id.userEmail, "newbie@example.com").type(R.id.userIdentity, "330106198701010011");
		register(app, "newbie", "abc123", "身份证号码错误...");
		// A valid identity number now stays in the field. The last case is refused as taken
		// although the existing user logs in as test, so the taken check ignores case.
		app.type(R.id.userIdentity, "330106198701010014");
		register(app, "TEST", "abc123", "用户名已被占用");
	}

	@Test
	public void registerWithBirthFromTheSliderLogsTheNewUserIn() {
		AppRunner app = toLoginReg(AppRunner.toMain());
		app.type(R.id.userRealName, "王五");
		// Picks a birth date one year before today from the slider, so the profile can show it
		// after registering.
		String birth = pickBirthYearBefore(app, R.id.userBirthChoose);
		app.type(R.id.userRegName, "newbie").type(R.id.userRegPwd, "abc123").tap(R.id.regBt);
		// Registering logs the user in and offers 免费激活; 取消 declines the offer before the main
		// screen shows.
		app.untilShown("免费激活").tap("取消");
		app.until(BusinessCardActivity.class);
		app.untilToast("注册成功");
		app.untilShown("注销");
		// A new process logs in with the saved user; the server gives back what was registered.
		app.launch().until(BusinessCardActivity.class);
		app.untilToast("自动登录成功");
		app.tap(R.id.cardsMoreBt).tap(R.id.modifyInfo);
		app.until(BusinessUserInfoPreviewActivity.class);
		assertEquals("newbie", app.text(R.id.userName));
		assertEquals("王五", app.text(R.id.userRealName));
		assertEquals(birth, app.text(R.id.userBirth));
	}

	@Test
	public void loginRefusesEmptyAndWrongPasswordThenShowsTheUsersCards() {
		AppRunner app = toLoginReg(AppRunner.toMain());
		app.tap(R.id.btnLog);
		// An empty name, an empty password and a wrong password are each refused. The right
		// password then logs in, and the favourites list the user's cards.
		login(app, "", "123456", "请输入用户名!");
		login(app, "test", "", "请输入密码!");
		login(app, "test", "654321", "用户名或密码错误");
		app.type(R.id.userLoginPwd, "123456").tap(R.id.loginBt);
		app.until(BusinessCardActivity.class);
		app.untilToast("登录成功");
		app.tap(R.id.cardsFavBt).untilShown("西湖咖啡");
	}

	@Test
	public void loginFallsBackToTheSavedUserWhenTheServerIsDown() {
		AppRunner app = AppRunner.toMain().login("test", "123456");
		// With the server stopped and cleared, the next start can't reach it and logs in from the
		// saved user; the favourites still list 西湖咖啡.
		AppRunner.server.stop();
		AppRunner.server = null;
		app.launch().until(BusinessCardActivity.class);
		app.untilToast("自动登录失败,当前处于离线状态");
		app.tap(R.id.cardsFavBt).untilShown("西湖咖啡");
	}

	/** Offline, the saved user data is only for the saved user's name and password. */
	@Test
	public void offlineLoginRefusesAPasswordOtherThanTheSavedOne() {
		AppRunner app = toLoginReg(AppRunner.toMain());
		app.type(R.id.userRegName, "newbie").type(R.id.userRegPwd, "abc123").tap(R.id.regBt);
		app.untilShown("免费激活").tap("取消");
		app.launch().until(BusinessCardActivity.class);
		app.untilToast("自动登录成功");
		// The server no longer knows the saved user, so the next start stays a guest.
		AppRunner.server.reset();
		app.launch().until(BusinessCardActivity.class);
		app.untilToast("用户名或密码错误");
		AppRunner.server.stop();
		AppRunner.server = null;
		// Offline, a password other than the saved abc123 gets the connection failure rather than
		// an offline login.
		toLoginReg(app).tap(R.id.btnLog);
		login(app, "newbie", "wrong12", "连接服务器失败,请重试...");
	}

	@Test
	public void recoverPasswordRefusesEmptyNameOrBadEmailThenSendsIt() {
		AppRunner app = toLoginReg(AppRunner.toMain());
		app.tap(R.id.btnLog).tap(R.id.btnForgetPWD);
		app.until(BusinessUserGetPwdActivity.class);
		app.tap(R.id.loginBt);
		app.refused("请输入用户名!");
		// This form reuses the login field ids, so userLoginPwd holds the email here.
		app.type(R.id.userLoginName, "test").tap(R.id.loginBt);
		app.refused("请输入邮箱!");
		app.type(R.id.userLoginPwd, "test@example").tap(R.id.loginBt);
		app.refused("邮箱格式错误...");
		app.type(R.id.userLoginPwd, "other@example.com").tap(R.id.loginBt);
		// A well-formed email that doesn't match the user is refused. Only the matching one sends
		// a mail, which the server counts in its mails log.
		app.refused("用户名或邮箱错误");
		app.type(R.id.userLoginPwd, "test@example.com").tap(R.id.loginBt);
		app.untilToast("您的新密码已发送到您的注册邮箱");
		assertEquals(1, AppRunner.server.log("mails").size());
	}

	@Test
	public void profileRefusesEachBadFieldThenSavesTheChange() {
		AppRunner app = AppRunner.toMain().login("test", "123456");
		app.tap(R.id.cardsMoreBt).tap(R.id.modifyInfo);
		app.until(BusinessUserInfoPreviewActivity.class);
		modify(app, R.id.userRealNameLay, R.id.userRealName, "", "真实姓名不能为空...");
		modify(app, R.id.userIdentityLay, R.id.userIdentity, "33010619870101001X", "身份证号码错误...");
		modify(app, R.id.userEmailLay, R.id.userEmail, "test@", "邮箱格式错误...");
		// The phone value has ten digits and is refused.
		modify(app, R.id.userPhoneLay, R.id.userPhone, "1380000000", "手机号码格式错误...");
		// After the refusals, a real change is saved from its row and the preview must show it.
		app.tap(R.id.userRealNameLay).until(BusinessUserInfoModifyActivity.class);
		app.type(R.id.userRealName, "李四").tap(R.id.save);
		app.until(BusinessUserInfoPreviewActivity.class);
		assertEquals("李四", app.text(R.id.userRealName));
		app.tap(R.id.userBirthLay).until(BusinessUserInfoModifyActivity.class);
		String birth = pickBirthYearBefore(app, R.id.userBirthChoose);
		app.tap(R.id.save).until(BusinessUserInfoPreviewActivity.class);
		assertEquals(birth, app.text(R.id.userBirth));
		// The server kept both: a new process logs in again and shows them.
		app.launch().until(BusinessCardActivity.class);
		app.untilToast("自动登录成功");
		app.tap(R.id.cardsMoreBt).tap(R.id.modifyInfo);
		app.until(BusinessUserInfoPreviewActivity.class);
		assertEquals("李四", app.text(R.id.userRealName));
		assertEquals(birth, app.text(R.id.userBirth));
	}

	@Test
	public void changePasswordChecksOldAndNewThenTheNextLoginUsesIt() {
		AppRunner app = AppRunner.toMain().login("test", "123456");
		app.tap(R.id.cardsMoreBt).tap(R.id.modifyPwd);
		app.until(BusinessUserInfoModifyActivity.class);
		// The old password is checked first: 1234567 is refused even though abc1234 is a valid new
		// password.
		password(app, "1234567", "abc1234", "原始密码错误");
		// A space counts as a special character, and abc12 has only five characters.
		password(app, "123456", "abc 1234", "新密码不能含有中文和特殊符号!");
		password(app, "123456", "abc12", "新密码必须大于6位!");
		// The old password 123456 stays typed from the previous case, so only the new one is
		// entered.
		app.type(R.id.userPWD, "abc1234").tap(R.id.save);
		app.until(BusinessCardActivity.class);
		app.untilToast("修改个人资料成功!");
		// Logging out and back in with abc1234 proves the server took the change.
		logout(app);
		app.login("test", "abc1234");
		app.untilToast("登录成功");
		app.untilShown("注销");
	}

	@Test
	public void logoutForgetsTheUserAndTheFavouritesAskForLogin() {
		AppRunner app = AppRunner.toMain().login("test", "123456");
		app.tap(R.id.cardsMoreBt);
		logout(app);
		// After 注销, the tab offers 登录/注册 again, and the favourites tab sends a guest to login with
		// a toast.
		assertNotNull(app.find("登录/注册"));
		app.tap(R.id.cardsFavBt);
		app.until(BusinessLoginRegActivity.class);
		app.untilToast("请先登录");
	}

	/** After 注销 the in-memory user is a guest: 实物卡 lists none of the user's cards and makes none under the account; the name still prefills the login form. */
	@Test
	public void logoutLeavesAGuestInMemory() {
		AppRunner app = AppRunner.toMain().login("test", "123456");
		// The first card is made under test. After logout, the same steps fail, and the list shows
		// no cards, not even the earlier one.
		addPhysicalCard(app);
		app.untilShown("实物卡详情").tap(R.id.btnBack).until(BusinessPhysicalCardActivity.class);
		app.untilShown("超市卡").back().until(BusinessCardActivity.class);
		logout(app);
		addPhysicalCard(app);
		app.refused("实物卡制作失败！请重试...");
		app.back().until(BusinessPhysicalCardActivity.class);
		app.untilShown("您还没有添加实物卡").back().until(BusinessCardActivity.class);
		toLoginReg(app).tap(R.id.btnLog);
		// The login form still prefills test, so the name outlives the logout.
		assertEquals("test", app.text(R.id.userLoginName));
	}

	/** From 更多: 实物卡, then a new card 超市卡 saved. */
	private static void addPhysicalCard(AppRunner app) {
		// Expects the 更多 tab to be showing. It stops at the save tap, so each caller checks the
		// outcome itself.
		app.tap(R.id.btnPhysicalCard).until(BusinessPhysicalCardActivity.class);
		app.tap(R.id.btnAdd).until(PhysicalCardAddAndInfoActivity.class);
		app.type(R.id.edtName, "超市卡").type(R.id.edtNum, "P0001").tap(R.id.btnSave);
	}

	private static AppRunner toLoginReg(AppRunner app) {
		// The register fields can be used straight away, while the login tests tap btnLog first.
		app.tap(R.id.cardsMoreBt).tap(R.id.loginReg);
		app.until(BusinessLoginRegActivity.class);
		return app;
	}

	private static void register(AppRunner app, String name, String password, String refusal) {
		// Both fields are typed even when empty, so the value from an earlier case never carries
		// into this one; other fields keep theirs.
		app.type(R.id.userRegName, name).type(R.id.userRegPwd, password).tap(R.id.regBt);
		app.refused(refusal);
	}

	private static void login(AppRunner app, String name, String password, String refusal) {
		app.type(R.id.userLoginName, name).type(R.id.userLoginPwd, password).tap(R.id.loginBt);
		app.refused(refusal);
	}

	/** Opens the profile row's edit screen, saves the value, expects the refusal and goes back. */
	private static void modify(AppRunner app, int row, int field, String value, String refusal) {
		app.tap(row).until(BusinessUserInfoModifyActivity.class);
		app.type(field, value).tap(R.id.save);
		app.refused(refusal);
		// Back must return to the preview, or the next call's row tap would miss.
		app.tap(R.id.back).until(BusinessUserInfoPreviewActivity.class);
	}

	private static void password(AppRunner app, String old, String now, String refusal) {
		// Both fields are retyped on each call. A refusal leaves the screen open for the next
		// case.
		app.type(R.id.userOldPWD, old).type(R.id.userPWD, now).tap(R.id.save);
		app.refused(refusal);
	}

	/** From the 更多 tab: 注销, confirmed. */
	private static void logout(AppRunner app) {
		// Ends only once 登录/注册 shows, which is how callers know the user is gone.
		app.untilShown("注销").tap("注销");
		app.untilShown("确定注销此帐号?").tap("确定");
		app.untilShown("登录/注册");
	}

	/** Opens the date slider, steps the year one back, presses 设置; returns the date as the profile shows it. */
	private static String pickBirthYearBefore(AppRunner app, int button) {
		// The expected date is computed before the tap: today minus one year, formatted as
		// year-month-day with a two-digit month and day.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -1);
		app.tap(button).untilShown("设置");
		// '-' steps the year down once, and the button's text must then parse to that same date.
		app.tap("-").tap("设置");
		// Both sides go through the same format, so a button text without leading zeros still
		// matches.
		assertEquals(String.format("%tY-%<tm-%<td", c), String.format("%tY-%<tm-%<td", parse(app.text(button).trim())));
		return String.format("%tY-%<tm-%<td", c);
	}

	private static Calendar parse(String date) {
		// Expects year, month and day separated by '-'. Calendar months count from 0, so month 3
		// becomes index 2; the time of day stays as now.
		String[] p = date.split("-");
		Calendar c = Calendar.getInstance();
		c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
		return c;
	}
}
