/*
 * Drives the account screens end to end under Robolectric against a local platform server. Each
 * test builds the activities it needs, fills fields and clicks, then checks toasts, dialog text,
 * sent SMS, stored preferences and what the server received. Activities are built separately, so
 * the test does every hand-back between screens itself with receiveResult, passing the child's
 * result code and intent up to its parent. Server pushes, the watch's SMS answers and the sent-SMS
 * report are injected with AppHost.push, receiveSms and smsSent. Server round trips are awaited
 * with AppHost.waitFor on a condition, and work posted to the main thread is flushed by idling the
 * main looper.
 */
package com.hi.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hi.baby.activity.ActiveActivity;
import com.hi.baby.activity.Base.BaseActivity;
import com.hi.baby.activity.ChangeTerminalActivity;
import com.hi.baby.activity.IDManageActivity;
import com.hi.baby.activity.Map2Activity;
import com.hi.baby.activity.ReActiveActivity;
import com.hi.baby.activity.Utils;
import com.hi.baby.activity.Regist2Activity;
import com.hi.baby.activity.ViceMonitorActivity;
import com.hi.baby.activity.setting.ForgetPasswordActivity;
import com.hi.baby.activity.setting.ForgetPasswordStep2Activity;
import com.hi.baby.activity.setting.MEIDInputActivity;
import com.hi.baby.activity.setting.ModifyPasswordActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import lbsserver.PlatformServer;
import zxing.activity.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Register, activate, re-activate, forgotten / changed password, guardians, account menu, watch code check. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private PlatformServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = AppHost.start();
		// The waits after a send need BaseActivity.getLock() to become true, so the static lock is
		// cleared first; otherwise a value left by an earlier test would satisfy them at once.
		ReflectionHelpers.setStaticField(BaseActivity.class, "bLock", false);
		// lastSms() must start as null, so that a wait for lastSms() != null passes only once this
		// test sends a text; watchCodeChecks also relies on it being null before the first valid
		// tap.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Register from the login screen, the RG text and push, step 2 activation, the new number back on login; it logs in. */
	@Test
	public void registerActivateAndLogIn() throws Exception {
		ChangeTerminalActivity login = Robolectric.buildActivity(ChangeTerminalActivity.class).setup().get();
		login.findViewById(R.id.register).performClick();
		Intent toReg = started(login, Regist2Activity.class);
		ActivityController<Regist2Activity> rc = Robolectric.buildActivity(Regist2Activity.class, toReg).setup();
		Regist2Activity reg = rc.get();
		reg.findViewById(R.id.btn_scan).performClick();
		// The scanner is not run here: its result goes straight back under the request that
		// started it, with the code in the "result" extra that CaptureActivity also uses.
		shadowOf(reg).receiveResult(started(reg, CaptureActivity.class), Activity.RESULT_OK, new Intent().putExtra("result", "A1000012345678"));
		assertEquals("A1000012345678", text(reg, R.id.ed_meid));
		set(reg, R.id.ed_master_number, "13800000007");
		set(reg, R.id.ed_terminal_number, "13900000007");
		click(reg, R.id.btn_update);
		AppHost.waitFor(() -> lastSms() != null && BaseActivity.getLock());
		// The expected text stops at a comma, so the fields after the two numbers are not pinned
		// down.
		assertTrue(server.received().toString().contains("HFWAPK--REGISTER,4,13900000007,13800000007,"));
		assertEquals("13900000007", lastSms().getDestinationAddress());
		assertTrue(lastSms().getText().startsWith("RG," + server.commandUrl() + ",11111111111111,13900000007,"));
		smsSent();
		assertEquals(reg.getString(R.string.regist_msg_sent), text(reg, R.id.tv_status));
		AppHost.push("HFWAPK--ACTIVATION,SUCCESS");
		assertEquals(reg.getString(R.string.reg_success), ShadowToast.getTextOfLatestToast());

		Intent toActive = started(reg, ActiveActivity.class);
		// Registration goes to the background while activation runs, and restart().start() brings
		// it back before the activation result is delivered to it.
		rc.pause().stop();
		ActiveActivity active = Robolectric.buildActivity(ActiveActivity.class, toActive).setup().get();
		active.findViewById(R.id.btn_update).performClick();
		AppHost.waitFor(() -> lastSms().getText().startsWith("#CTACT") && BaseActivity.getLock());
		assertTrue(server.received().contains("HFWAPK--SYNCHRONIZATION,13900000007,13800000007,act"));
		assertEquals("13900000007", lastSms().getDestinationAddress());
		smsSent();
		assertEquals("激活信息已经发出,请等待服务器反馈", ShadowToast.getTextOfLatestToast());
		AppHost.push("HFWAPK--ACTIVATION,SUCCESS");
		assertEquals("激活成功，请登录", ShadowToast.getTextOfLatestToast());
		assertTrue(active.isFinishing());

		rc.restart().start();
		// Results travel back one level at a time: activation to registration, then registration
		// to login, which fills its number field from what registration returned.
		shadowOf(reg).receiveResult(toActive, shadowOf(active).getResultCode(), shadowOf(active).getResultIntent());
		assertTrue(reg.isFinishing());
		shadowOf(login).receiveResult(toReg, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		assertEquals("13800000007", text(login, R.id.number));
		// AppHost.login returns the intent the map is opened with; non-null here means the new
		// account can now log in.
		assertNotNull(AppHost.login("13800000007", "000007"));
	}

	/** Registration rules: the number checks stop before the server; a refused registration shows the server's text. */
	@Test
	public void registerChecksAndRefusal() throws Exception {
		Regist2Activity reg = Robolectric.buildActivity(Regist2Activity.class).setup().get();
		String[][] cases = {{"", "13900000007", reg.getString(R.string.please_input_master_number)},
				{"2380000000", "13900000007", reg.getString(R.string.master_invalid)},
				{"13800000007", "", reg.getString(R.string.please_input_terminal_number)},
				{"13800000007", "1390000000", reg.getString(R.string.terminal_invalid)}};
		// Each rejected number is empty or ten digits long ("2380000000", "1390000000"), and each
		// gets its own toast.
		for (String[] c : cases) {
			set(reg, R.id.ed_master_number, c[0]);
			set(reg, R.id.ed_terminal_number, c[1]);
			click(reg, R.id.btn_update);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// None of the four taps may reach the server, because the checks run in the activity.
		assertTrue(!server.received().toString().contains("REGISTER"));
		set(reg, R.id.ed_terminal_number, "13900000001");
		// The master number left by the last case is valid, so only the terminal number changes
		// here, to one the server already has registered; the refusal shows in the dialog that
		// hint() reads.
		click(reg, R.id.btn_update);
		AppHost.waitFor(() -> "该儿童机号码已注册".equals(hint()));

		// a reply that is neither success nor refusal (the server's JSON channel answers) ends the wait too
		Utils.setHttpUrl(server.commandUrl().replace("/http", "/jsonhttp"));
		Thread.sleep(800); // a quicker second tap counts as a double click
		click(reg, R.id.btn_update);
		AppHost.waitFor(() -> reg.getString(R.string.http_fail).equals(hint()));
	}

	/** A login whose watch is inactive opens re-activation; the act text and push activate it, login again, now it logs in. */
	@Test
	public void reactivateFromLogin() throws Exception {
		ChangeTerminalActivity login = Robolectric.buildActivity(ChangeTerminalActivity.class).setup().get();
		set(login, R.id.number, "13800000006");
		set(login, R.id.password, "666666");
		login.findViewById(R.id.log_in).performClick();
		// A one-element array lets the lambda store the intent it finds, since a lambda can only
		// capture effectively final locals.
		Intent[] next = new Intent[1];
		AppHost.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		ReActiveActivity re = Robolectric.buildActivity(ReActiveActivity.class, next[0]).setup().get();
		// Re-activation takes both numbers from the intent that login started it with.
		assertEquals("13900000006", text(re, R.id.et_terminal_number));
		assertEquals("13800000006", text(re, R.id.et_supervisor_number));
		click(re, R.id.btn_update);
		AppHost.waitFor(() -> lastSms() != null && BaseActivity.getLock());
		assertEquals("13900000006", lastSms().getDestinationAddress());
		assertEquals("#CTACT,13800000006#", lastSms().getText());
		smsSent();
		assertEquals("激活信息已经发出,请等待服务器反馈", ShadowToast.getTextOfLatestToast());
		AppHost.push("HFWAPK--ACTIVATION,SUCCESS");
		assertEquals("激活成功，请重新登录", ShadowToast.getTextOfLatestToast());
		assertTrue(re.isFinishing());
		started(re, ChangeTerminalActivity.class);
		assertNotNull(AppHost.login("13800000006", "666666"));
	}

	/** Re-activation from the map: switching to the inactive watch opens re-activation; a failed activation says so, a retry succeeds and closes the map. */
	@Test
	public void reactivateFromSwitchRetriesAfterFailure() throws Exception {
		ActivityController<Map2Activity> mc = Robolectric.buildActivity(Map2Activity.class, AppHost.login("13800000001", "123456")).setup();
		Map2Activity map = mc.get();
		((ListView) map.findViewById(R.id.left_drawer)).performItemClick(null, 4, 4);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 13900000003
		Intent[] next = new Intent[1];
		AppHost.waitFor(() -> (next[0] = shadowOf(map).getNextStartedActivity()) != null);
		// Started from the map, the intent carries this action instead of coming from login.
		assertEquals("map.to.activation", next[0].getAction());
		mc.pause().stop();
		ReActiveActivity re = Robolectric.buildActivity(ReActiveActivity.class, next[0]).setup().get();
		assertEquals("13900000003", text(re, R.id.et_terminal_number));
		for (String result : new String[] {"ERROR", "SUCCESS"}) {
			// Clearing the last SMS before each round makes the wait below see the new text, not
			// the one from the previous round.
			shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
			click(re, R.id.btn_update);
			AppHost.waitFor(() -> lastSms() != null && BaseActivity.getLock());
			smsSent();
			AppHost.push("HFWAPK--ACTIVATION," + result);
			// After ERROR the activity stays open with the failure in its dialog, so the loop's
			// second tap retries on the same screen.
			if (result.equals("ERROR")) assertEquals("激活失败", hint());
		}
		assertTrue(re.isFinishing());
		started(re, ChangeTerminalActivity.class); // newest first
		// Besides restarting login, success sent the map an intent with the exit action, and it
		// was started before the login one.
		assertEquals("com.hi.baby.action.exit", started(re, Map2Activity.class).getAction());
	}

	/** Forgotten password from the login screen: numbers, code and new password; the number comes back, the new password logs in. */
	@Test
	public void forgottenPasswordBackToLogin() throws Exception {
		ChangeTerminalActivity login = Robolectric.buildActivity(ChangeTerminalActivity.class).setup().get();
		login.findViewById(R.id.forgetPassword).performClick();
		Intent toForget = started(login, ForgetPasswordActivity.class);
		ForgetPasswordActivity step1 = Robolectric.buildActivity(ForgetPasswordActivity.class, toForget).setup().get();
		Intent toStep2 = step2(step1, "13900000001", "13800000001", false);
		ForgetPasswordStep2Activity step2 = Robolectric.buildActivity(ForgetPasswordStep2Activity.class, toStep2).setup().get();
		set(step2, R.id.et_code, "1357");
		set(step2, R.id.et_password1, "222222");
		set(step2, R.id.et_password2, "222222");
		click(step2, R.id.btn_update);
		AppHost.waitFor(() -> step2.isFinishing());
		// The server receives the watch number, guardian number, code and new password, in that
		// order.
		assertTrue(server.received().contains("HFWAPK--FORGETPASSWORD,13900000001,13800000001,1357,222222,0"));
		assertEquals(step2.getString(R.string.password_forget_set_success), ShadowToast.getTextOfLatestToast());
		// Step 2's result goes to step 1, then step 1's goes to login, which shows the number and
		// leaves the password field empty.
		shadowOf(step1).receiveResult(toStep2, shadowOf(step2).getResultCode(), shadowOf(step2).getResultIntent());
		shadowOf(login).receiveResult(toForget, shadowOf(step1).getResultCode(), shadowOf(step1).getResultIntent());
		assertEquals("13800000001", text(login, R.id.number));
		assertEquals("", text(login, R.id.password));
		assertNotNull(AppHost.login("13800000001", "222222"));
	}

	/** Forgotten password rules: step 1 number checks, step 2 input checks, and each refusal of the server shown as its text. */
	@Test
	public void forgottenPasswordChecksAndRefusals() throws Exception {
		ForgetPasswordActivity step1 = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
		// With nothing typed, the watch number is checked first; the guardian number is checked
		// only once the watch number is filled.
		click(step1, R.id.btn_update);
		assertEquals(step1.getString(R.string.pls_input_terminal), ShadowToast.getTextOfLatestToast());
		set(step1, R.id.et_terminal_number, "13900000001");
		click(step1, R.id.btn_update);
		assertEquals(step1.getString(R.string.pls_input_master), ShadowToast.getTextOfLatestToast());

		ForgetPasswordStep2Activity step2 = Robolectric.buildActivity(ForgetPasswordStep2Activity.class,
				step2(step1, "13900000001", "13800000001", false)).setup().get();
		set(step2, R.id.et_code, "1357");
		set(step2, R.id.et_password1, "222222");
		set(step2, R.id.et_password2, "333333");
		click(step2, R.id.btn_update);
		// A mismatch between the two new passwords is reported at once by a toast, with no wait
		// for the server.
		assertEquals("两次输入的新密码不一致，请检查", ShadowToast.getTextOfLatestToast());

		// Each row differs from the accepted request in one place (watch number, guardian number,
		// code, password or login option) and expects the server's refusal text in the status
		// line.
		String[][] cases = {{"13900000099", "13800000001", "1357", "", "222222", step1.getString(R.string.terminal_err)},
				{"13900000001", "13800000002", "1357", "", "222222", "主监护人号码不对"},
				{"13900000001", "13800000001", "2468", "", "222222", "验证码错误"},
				{"13900000001", "13800000001", "1357", "", "2222", "传入密码错误"},
				{"13900000001", "13800000001", "1357", "", "22,2222", "字段格式不对"}, // a comma adds a field
				{"13900000001", "13800000001", "1357", "t", "222222", "未注册用户"}}; // the watch number has no account
		for (String[] c : cases) {
			// Each case gets a fresh step 2, since a refused request leaves the activity open with
			// its status text; a non-empty c[3] picks the watch-login option.
			ForgetPasswordStep2Activity s2 = Robolectric.buildActivity(ForgetPasswordStep2Activity.class,
					step2(step1, c[0], c[1], c[3].length() > 0)).setup().get();
			set(s2, R.id.et_code, c[2]);
			set(s2, R.id.et_password1, c[4]);
			set(s2, R.id.et_password2, c[4]);
			click(s2, R.id.btn_update);
			AppHost.waitFor(() -> c[5].equals(text(s2, R.id.status)));
			assertTrue(!s2.isFinishing());
		}
	}

	/** Change password from the drawer; back on login with the number, the old password fails and the new one logs in. */
	@Test
	public void changePasswordThenLogIn() throws Exception {
		Map2Activity map = Robolectric.buildActivity(Map2Activity.class, AppHost.login("13800000001", "123456")).setup().get();
		ListView drawer = (ListView) map.findViewById(R.id.left_drawer);
		// Drawer row 8 opens the change-password screen, prefilled with the logged-in number.
		drawer.performItemClick(null, 8, 8);
		ModifyPasswordActivity mp = Robolectric.buildActivity(ModifyPasswordActivity.class,
				started(map, ModifyPasswordActivity.class)).setup().get();
		assertEquals("13800000001", text(mp, R.id.et_login_number));
		set(mp, R.id.et_old_password, "112233");
		set(mp, R.id.et_new_password, "112233");
		click(mp, R.id.btn_update);
		// Old and new passwords being equal is refused at once by a toast; a wrong old password
		// needs the server, and its reply shows in the status line.
		assertEquals(mp.getString(R.string.pwd_old_equals_new), ShadowToast.getTextOfLatestToast());
		set(mp, R.id.et_old_password, "654321");
		click(mp, R.id.btn_update);
		AppHost.waitFor(() -> "原密码错误".equals(text(mp, R.id.status)));
		set(mp, R.id.et_old_password, "123456");
		click(mp, R.id.btn_update);
		AppHost.waitFor(() -> mp.isFinishing());
		assertEquals("密码修改成功,请用新密码登录", ShadowToast.getTextOfLatestToast());
		Intent back = started(mp, ChangeTerminalActivity.class);
		// Login is reopened with this action and the number; the old password then gets the error6
		// toast.
		assertEquals("modify_password", back.getAction());

		ChangeTerminalActivity login = Robolectric.buildActivity(ChangeTerminalActivity.class, back).setup().get();
		assertEquals("13800000001", text(login, R.id.number));
		set(login, R.id.password, "123456");
		login.findViewById(R.id.log_in).performClick();
		AppHost.waitFor(() -> login.getString(R.string.error6).equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(AppHost.login("13800000001", "112233"));
	}

	/** The guardian list from the drawer; add one, delete one; list, stored numbers and server follow. */
	@Test
	public void guardiansAddAndDelete() throws Exception {
		Map2Activity map = Robolectric.buildActivity(Map2Activity.class, AppHost.login("13800000001", "123456")).setup().get();
		ListView drawer = (ListView) map.findViewById(R.id.left_drawer);
		// Drawer row 7 opens the guardian list, which starts with the one number 13800000002.
		drawer.performItemClick(null, 7, 7);
		ViceMonitorActivity vm = Robolectric.buildActivity(ViceMonitorActivity.class,
				started(map, ViceMonitorActivity.class)).setup().get();
		ListView list = (ListView) vm.findViewById(R.id.listView);
		assertEquals("[13800000002]", items(list));

		add(vm, "13800000005");
		AppHost.waitFor(() -> vm.getString(R.string.add_vice_monitor_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[13800000002, 13800000005]", items(list));
		// The add request carries the channel and user ids read from the activity's babyData, then
		// the watch, main and new guardian numbers.
		assertTrue(server.received().contains("HFWAPK--ADDGUARDIAN,5.3.1," + vm.babyData.getChannelId() + ","
				+ vm.babyData.getUserId() + ",13900000001,13800000001,13800000005"));

		// Tapping row 0 opens a popup whose button deletes that number.
		shadowOf(list).performItemClick(0);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn).performClick();
		AppHost.waitFor(() -> vm.getString(R.string.del_vice_monitor_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[13800000005]", items(list));
		assertTrue(server.received().toString().contains(",13900000001,13800000001,13800000002"));
		// Stored under "mater_number" is the main number followed by the remaining guardians, here
		// 13800000001 then 13800000005.
		assertEquals("[13800000001, 13800000005]", Arrays.toString(Utils.getStringArray(app.getSharedPreferences("pre", 0), "mater_number", null)));

		app.getSharedPreferences("pre", 0).edit().remove("mater_number").commit(); // no stored list
		// Built with no intent, the activity can still add: the list then shows only the new
		// number, and the stored list is rebuilt with the main number first.
		ViceMonitorActivity none = Robolectric.buildActivity(ViceMonitorActivity.class).setup().get();
		add(none, "13800000006");
		AppHost.waitFor(() -> "[13800000006]".equals(items((ListView) none.findViewById(R.id.listView))));
		assertEquals("[13800000001, 13800000006]", Arrays.toString(Utils.getStringArray(app.getSharedPreferences("pre", 0), "mater_number", null)));
	}

	/** Guardian rules: number checks, the server's refusal, and a guardian who is not the main one can neither add nor delete. */
	@Test
	public void guardianRules() throws Exception {
		AppHost.login("13800000001", "123456");
		ViceMonitorActivity vm = Robolectric.buildActivity(ViceMonitorActivity.class).setup().get();
		// Empty, too short and already present numbers are refused by toast; the last row succeeds
		// and makes 13800000005 the guardian who logs in at the end.
		String[][] cases = {{"", "副监护人号码不能为空"}, {"12345", "号码格式不正确"}, {"13800000002", "该号码已是监护人"},
				{"13800000005", vm.getString(R.string.add_vice_monitor_success)}};
		for (String[] c : cases) {
			add(vm, c[0]);
			AppHost.waitFor(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
		}
		HttpServer refusing = AppHost.answerAll("Command Format Error"); // a failure text with no colon
		add(vm, "13800000006");
		AppHost.waitFor(() -> "Command Format Error".equals(ShadowToast.getTextOfLatestToast()));
		// The delete below expects the same text as the add, so the old toast is cleared;
		// otherwise the wait would pass at once.
		ShadowToast.reset();
		shadowOf((ListView) vm.findViewById(R.id.listView)).performItemClick(0);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn).performClick();
		AppHost.waitFor(() -> "Command Format Error".equals(ShadowToast.getTextOfLatestToast()));
		refusing.stop(0);
		// Requests go back to the platform server now that the refusing one is stopped.
		Utils.setHttpUrl(server.commandUrl());
		// 13800000005, added above, logs in as a guardian who is not the main one; add and delete
		// are then refused by toast with no wait for the server.
		AppHost.login("13800000005", "000005");
		ViceMonitorActivity vice = Robolectric.buildActivity(ViceMonitorActivity.class).setup().get();
		ShadowToast.reset();
		shadowOf(vice).clickMenuItem(R.id.menu_add);
		assertEquals("当前不是主监护人登陆，无法修改副监护人", toast());
		ShadowToast.reset();
		shadowOf((ListView) vice.findViewById(R.id.listView)).performItemClick(0);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn).performClick();
		assertEquals("当前不是主监护人登陆，无法修改副监护人", toast());
	}

	/** The account menu's rows open registration and forgotten password; a result comes back up through it. */
	@Test
	public void accountMenuRowsHandBack() throws Exception {
		IDManageActivity menu = Robolectric.buildActivity(IDManageActivity.class).setup().get();
		ListView list = (ListView) menu.findViewById(R.id.list);
		assertTrue(AppHost.texts(list).contains(menu.getString(R.string.id_reg)));
		shadowOf(list).performItemClick(0);
		// Row 0 starts its activity for a result with request code 10, and row 1 uses 12.
		assertEquals(10, shadowOf(menu).getNextStartedActivityForResult().requestCode);
		shadowOf(list).performItemClick(1);
		// peek reads the intent without consuming it, so the next get can still check its request
		// code.
		Intent toForget = shadowOf(menu).peekNextStartedActivityForResult().intent;
		assertEquals(12, shadowOf(menu).getNextStartedActivityForResult().requestCode);
		ForgetPasswordActivity step1 = Robolectric.buildActivity(ForgetPasswordActivity.class, toForget).setup().get();
		Intent toStep2 = step2(step1, "13900000001", "13800000001", true);
		// Step 2 is never built; its RESULT_OK with no intent is handed straight to step 1.
		shadowOf(step1).receiveResult(toStep2, Activity.RESULT_OK, null);
		shadowOf(menu).receiveResult(toForget, shadowOf(step1).getResultCode(), shadowOf(step1).getResultIntent());
		assertTrue(menu.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
		// The menu finishes and passes on RESULT_OK, with the watch number typed in step 1 under
		// "number".
		assertEquals("13900000001", shadowOf(menu).getResultIntent().getStringExtra("number"));
	}

	/** Scan the code, JH<code> texted to the watch, the watch's answer SMS passes the check, next opens registration. */
	@Test
	public void watchCodeScanCheckThenRegister() throws Exception {
		ActivityController<MEIDInputActivity> mc = Robolectric.buildActivity(MEIDInputActivity.class).setup();
		MEIDInputActivity meid = mc.get();
		meid.findViewById(R.id.btn_scan).performClick();
		Intent toScan = started(meid, CaptureActivity.class);
		// The code screen goes to the background while the scanner runs, then comes back through
		// restart, start, result and resume, the order in which an activity returning from a child
		// gets onActivityResult before onResume.
		mc.pause().stop();
		CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class, toScan).setup().get();
		// The camera is read from the private field so the frame can be sized to the preview size
		// that onPreviewFrame reads back.
		Camera camera = ReflectionHelpers.getField(scan, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// One frame showing the code is enough: the decode succeeds and the scanner finishes.
		shadowOf(camera).invokePreviewCallback(qrFrame("A1000012345678", size.width, size.height));
		assertTrue(scan.isFinishing());
		mc.restart().start();
		shadowOf(meid).receiveResult(toScan, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		mc.resume();
		assertEquals("A1000012345678", text(meid, R.id.ed_meid));

		set(meid, R.id.ed_terminal_number, "13900000001");
		click(meid, R.id.btn_update);
		assertEquals("13900000001", lastSms().getDestinationAddress());
		assertEquals("JHA1000012345678", lastSms().getText());
		smsSent();
		assertTrue(text(meid, R.id.tv_status).startsWith("短信发送成功"));
		// The answer must come from the watch number as a received SMS broadcast; it also switches
		// the button to next.
		receiveSms("13900000001", "设备编码验证成功");
		assertEquals("设备编码 验证完成，请点击下一步按钮继续", text(meid, R.id.tv_status));
		assertEquals(meid.getString(R.string.next), text(meid, R.id.btn_update));

		click(meid, R.id.btn_update);
		Intent toReg = started(meid, Regist2Activity.class);
		Regist2Activity reg = Robolectric.buildActivity(Regist2Activity.class, toReg).setup().get();
		assertEquals("13900000001", text(reg, R.id.ed_terminal_number));
		// Registration is not completed here; its RESULT_OK with a number is handed back, and that
		// finishes the code screen.
		shadowOf(meid).receiveResult(toReg, Activity.RESULT_OK, new Intent().putExtra("number", "13800000001"));
		assertTrue(meid.isFinishing());
	}

	/** Watch code rules: code length check, answers from another number ignored, a failed answer reopens the number. */
	@Test
	public void watchCodeChecks() throws Exception {
		MEIDInputActivity meid = Robolectric.buildActivity(MEIDInputActivity.class).setup().get();
		set(meid, R.id.ed_terminal_number, "13900000001");
		set(meid, R.id.ed_meid, "A100001234567");
		click(meid, R.id.btn_update);
		// This 13-character code is one short of the scanned 14 and is refused before any SMS is
		// sent, so lastSms() is still null.
		assertEquals("输入的设备编码位数有误", ShadowToast.getTextOfLatestToast());
		assertEquals(null, lastSms());
		set(meid, R.id.ed_meid, "A1000012345678");
		click(meid, R.id.btn_update);
		smsSent();
		// While the answer is awaited, the watch number can't be edited.
		assertTrue(!meid.findViewById(R.id.ed_terminal_number).isEnabled());
		receiveSms("13900000002", "设备编码验证成功");
		// A success text from 13900000002 changes nothing, and the status still shows the sent
		// message.
		assertTrue(text(meid, R.id.tv_status).startsWith("短信发送成功"));
		receiveSms("13900000001", "设备编码验证失败");
		assertEquals("设备编码 验证失败，请检查并重新验证", text(meid, R.id.tv_status));
		// A failure answer from the watch re-enables the number field for another try.
		assertTrue(meid.findViewById(R.id.ed_terminal_number).isEnabled());
	}

	// ---- helpers ----

	private void set(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * Reads any TextView's text, which also covers EditText fields and buttons.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A click the double-click guard lets through. */
	private static void click(Activity a, int id) {
		// Utils keeps the last click time in a static field; zeroing it lets every tap through the
		// double-click guard, and idling the looper then runs whatever the click posted.
		ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", 0L);
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent started(Activity from, Class<?> type) {
		// getNextStartedActivity consumes the most recently started intent, so repeated calls walk
		// back in time; if nothing was started, the next line throws a NullPointerException.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	private static org.robolectric.shadows.ShadowSmsManager.TextSmsParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/** The radio reports the last text sent. */
	private static void smsSent() throws Exception {
		// Fires the sent PendingIntent with RESULT_OK, as the radio would on success, then idles
		// so the app's receiver runs.
		lastSms().getSentIntent().send(Activity.RESULT_OK);
		shadowOf(Looper.getMainLooper()).idle();
	}


	private static String hint() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null unless a showing dialog has a message view, so a wait on hint() keeps going until
		// the dialog appears.
		return d != null && d.isShowing() && d.findViewById(R.id.message) != null
				? ((TextView) d.findViewById(R.id.message)).getText().toString() : null;
	}
	/** Step 1 filled in and "next" pressed: the intent it starts for step 2. */
	private static Intent step2(ForgetPasswordActivity step1, String terminal, String supervisor, boolean terminalLogin) {
		((EditText) step1.findViewById(R.id.et_terminal_number)).setText(terminal);
		((EditText) step1.findViewById(R.id.et_supervisor_number)).setText(supervisor);
		((RadioButton) step1.findViewById(terminalLogin ? R.id.rb_login_terminal : R.id.rb_login_supervisor)).setChecked(true);
		// Goes through click(), so the double-click guard is reset and posted work has run before
		// the started intent is read.
		click(step1, R.id.btn_update);
		return started(step1, ForgetPasswordStep2Activity.class);
	}

	/** The add menu, a number typed in its dialog, OK. */
	private static void add(ViceMonitorActivity vm, String number) {
		shadowOf(vm).clickMenuItem(R.id.menu_add);
		// Once the add menu item is clicked, the number dialog is the latest dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.number)).setText(number);
		d.findViewById(R.id.btn_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String items(ListView list) {
		StringBuilder sb = new StringBuilder();
		// Lists the adapter items the way Arrays.toString does: two items give "[13800000002,
		// 13800000005]", and none gives "[]".
		for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(i == 0 ? "" : ", ").append(list.getAdapter().getItem(i));
		return "[" + sb + "]";
	}

	private static String toast() {
		// Idles first so a toast posted by the click exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** An SMS-DELIVER PDU (UCS2) from the watch, delivered as the radio does. */
	private void receiveSms(String from, String body) {
		// The body is UTF-16BE, two bytes per character, so the eight-character success answer
		// gives 16 user-data bytes.
		byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0);
		pdu.write(4);
		// This length counts digits, 11 for a watch number, while the address itself takes 6 bytes
		// below.
		pdu.write(from.length());
		pdu.write(0x81);
		// Digits are packed two per byte with each pair swapped, and an F fills an odd count:
		// "13900000001" becomes "13900000001F", whose first pair "13" is written as 0x31.
		String d = from.length() % 2 == 1 ? from + "F" : from;
		for (int i = 0; i < d.length(); i += 2) pdu.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
		pdu.write(0);
		pdu.write(8);
		pdu.write(new byte[] {0x42, 0x10, 0x10, 0, 0, 0, 0}, 0, 7);
		pdu.write(ud.length);
		pdu.write(ud, 0, ud.length);
		// The PDU goes out as the "pdus" extra of an SMS_RECEIVED broadcast limited to the app's
		// package, and idling delivers it to the receiver.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu.toByteArray()})
				.setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A camera preview frame (NV21) showing a QR code of text. */
	private static byte[] qrFrame(String text, int w, int h) throws Exception {
		// The code is encoded as an h×h square so that it fits the frame's height.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, h, h);
		// NV21 holds a full luminance plane followed by half as many chroma bytes, so a 640×480
		// frame takes 460800 bytes.
		byte[] frame = new byte[w * h * 3 / 2];
		// The frame starts all white; only the luminance plane is drawn into, and the luminance
		// source never reads the chroma bytes.
		Arrays.fill(frame, (byte) 255);
		// Each dark module becomes 0 at row y, column x of the luminance plane, with rows w bytes
		// apart, so the code sits in the left h columns.
		for (int y = 0; y < h; y++) for (int x = 0; x < h; x++) if (m.get(x, y)) frame[y * w + x] = 0;
		return frame;
	}
}
