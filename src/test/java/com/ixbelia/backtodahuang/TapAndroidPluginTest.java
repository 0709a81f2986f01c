/*
 * Tests TapAndroidPlugin through the plugin instance that a launched GodotApp holds, as a game
 * script would use it. Each method takes a JSON string and replies at once with a JSON string
 * carrying code and data, while SDK answers arrive later as signals that LaunchedGame records.
 * Every test gets a fresh launch in launch(), which also clicks accept on the consent screen, so
 * consent is stored before any call. The helpers at the end unpack replies, and cloudResult pairs
 * an immediate reply with its later tap_cloud_result by request_id.
 */
package com.ixbelia.backtodahuang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.syvora.game.LaunchedGame;
import com.syvora.game.PrivacyConsentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TapAndroidPluginTest {
	private static final String CONFIG = "{\"privacyConsentAccepted\":true,\"clientId\":\"client\",\"clientToken\":\"token\"}";

	private LaunchedGame game;
	private TapAndroidPlugin tap;

	@Before
	public void launch() {
		game = new LaunchedGame();
		tap = game.plugin("TapAndroidPlugin");
	}

	@Test
	public void initializeNeedsConsentAndCredentialsOnce() throws Exception {
		// True from the start because LaunchedGame clicked accept, which stores consent in
		// PrivacyConsentActivity's preferences.
		assertTrue(tap.isPrivacyConsentAccepted());
		// Stored consent is not enough on its own: the config's privacyConsentAccepted must also
		// be true, and a missing key counts as not accepted.
		assertEquals("privacy_required", code(tap.initialize("{\"clientId\":\"client\",\"clientToken\":\"token\"}")));
		assertEquals("config_missing", code(tap.initialize("{\"privacyConsentAccepted\":true,\"clientId\":\"client\"}")));
		// CONFIG has one closing brace, so replace inserts region before it; the answer gives the
		// region upper-cased, so global comes back as GLOBAL.
		assertEquals("GLOBAL", data(tap.initialize(CONFIG.replace("}", ",\"region\":\"global\"}"))).getString("region"));
		assertEquals("TapSDK 已初始化", new JSONObject(tap.initialize(CONFIG)).getString("message"));

		// isPrivacyConsentAccepted reads the preferences on each call, so clearing the file that
		// the consent screen wrote turns it false without a relaunch.
		game.app.getSharedPreferences(PrivacyConsentActivity.PREFERENCES_NAME, 0).edit().clear().commit();
		assertFalse(tap.isPrivacyConsentAccepted());
	}

	@Test
	public void loginAnswersOnceWithTheAccountUntilLogout() throws Exception {
		assertEquals("not_initialized", code(tap.login("{}")));
		tap.initialize(CONFIG);
		// The immediate reply holds only a request_id; the account arrives later in
		// tap_login_result.
		String requestId = data(tap.login("{}")).getString("request_id");
		// A second login while the first is still pending reuses the same request_id, even when
		// scopes are given, so no new request starts.
		assertEquals(requestId, data(tap.login("{\"scopes\":[\"public_profile\"]}")).getString("request_id"));

		// Two login calls give a single signal, because the pending request is answered once when
		// signals idles the looper.
		assertEquals(1, game.signals("tap_login_result").size());
		JSONObject result = new JSONObject(game.signals("tap_login_result").get(0));
		assertEquals(requestId, result.getString("request_id"));
		JSONObject account = result.getJSONObject("data");
		assertFalse(account.getString("display_name").isEmpty());
		// The compliance user id is the account's union_id.
		assertEquals(account.getString("union_id"), account.getString("compliance_user_id"));
		assertEquals(account.getString("open_id"), data(tap.getCurrentAccount("")).getString("open_id"));

		// After logout, getCurrentAccount reports logged_in false instead of the old account.
		assertTrue(data(tap.logout("")).getBoolean("logged_out"));
		assertFalse(data(tap.getCurrentAccount("")).getBoolean("logged_in"));
	}

	@Test
	public void complianceIsReadyAfterTheVerifiedEvent() throws Exception {
		tap.initialize(CONFIG);
		// Without a login and without a userIdentifier there is no one to check, so the reply is
		// not_logged_in.
		assertEquals("not_logged_in", code(tap.startCompliance("{}")));
		// An explicit userIdentifier is enough to start without a login; ready stays false until
		// the compliance event arrives.
		JSONObject started = data(tap.startCompliance("{\"userIdentifier\":\"player-1\"}"));
		assertTrue(started.getBoolean("started"));
		assertFalse(started.getBoolean("ready"));

		// Reading the signal idles the looper, which delivers code 500; only after that does the
		// status turn ready with the identifier passed in.
		assertEquals(500, new JSONObject(game.signals("tap_compliance_event").get(0)).getInt("code"));
		JSONObject status = data(tap.getComplianceStatus(""));
		assertTrue(status.getBoolean("ready"));
		assertEquals("player-1", status.getString("current_user_identifier"));
	}

	@Test
	public void repLinksOpenInTheBrowserOnlyWhenHttp() throws Exception {
		String link = "{\"url\":\"https://rep.example/share?id=7\"}";
		assertEquals("not_initialized", code(tap.openRepUrl(link)));
		tap.initialize(CONFIG);
		// Only http(s) links are opened; a taptap scheme gives invalid_argument.
		assertEquals("invalid_argument", code(tap.openRepUrl("{\"url\":\"taptap://rep/7\"}")));

		assertEquals("system_browser", data(tap.openRepUrl(link)).getString("via"));
		// The browser intent is started from GodotApp, the plugin's activity, so GodotApp's shadow
		// holds it.
		Intent intent = shadowOf(game.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://rep.example/share?id=7", intent.getDataString());
	}

	@Test
	public void analyticsUserAndEventsReachTheSdk() throws Exception {
		assertEquals("invalid_argument", code(tap.setAnalyticsUser("{\"openId\":\" \"}")));
		// Both a blank openId and one containing a space are refused.
		assertEquals("invalid_argument", code(tap.setAnalyticsUser("{\"openId\":\"player 1\"}")));
		// The reply identifies the user by an eight-digit hex user_hash.
		assertTrue(data(tap.setAnalyticsUser("{\"openId\":\"player_1\"}")).getString("user_hash").matches("[0-9a-f]{8}"));
		assertEquals("ok", code(tap.clearAnalyticsUser("")));

		assertEquals("invalid_argument", code(tap.trackEvent("{\"properties\":{}}")));
		assertEquals("ok", code(tap.trackEvent("{\"name\":\"level_up\",\"properties\":{\"level\":2}}")));
		// Each event is written to the log under the TapTapEvent tag, so its name and properties
		// can be checked there.
		assertTrue(ShadowLog.getLogsForTag("TapTapEvent").stream()
			.anyMatch(log -> log.msg.contains("level_up") && log.msg.contains("\"level\":2")));
	}

	@Test
	public void cloudArchivesAnswerEachRequestById() throws Exception {
		// The cloud calls also run without initialize; each reply holds only a request_id, and the
		// matching tap_cloud_result carries the data.
		JSONObject first = cloud(tap.createArchive("{\"metadata\":{\"slot_id\":\"slot_02\"},\"data\":{\"gold\":5}}"));
		String uuid = first.getString("uuid");
		// The archive name is a fixed prefix followed by the metadata's slot_id.
		assertEquals("back_to_dahuang_slot_02", first.getString("name"));
		assertEquals("slot_02", first.getString("slot_id"));
		cloud(tap.createArchive("{\"metadata\":{\"slot_id\":\"slot_03\"},\"data\":{\"gold\":1}}"));

		JSONArray archives = cloud(tap.listArchives("")).getJSONArray("archives");
		assertTrue(archives.toString().contains(uuid) && archives.toString().contains("slot_03"));
		// A download needs both the uuid and the archive's current file_id.
		String download = "{\"uuid\":\"" + uuid + "\",\"fileId\":\"" + first.getString("file_id") + "\"}";
		assertEquals(5, cloud(tap.downloadArchive(download)).getInt("gold"));

		JSONObject updated = cloud(tap.updateArchive(
			"{\"uuid\":\"" + uuid + "\",\"metadata\":{\"slot_id\":\"slot_02\"},\"data\":{\"gold\":9}}"));
		// The update gives the archive a new file_id, so the download uses the one from the
		// update's answer.
		String updatedDownload = "{\"uuid\":\"" + uuid + "\",\"fileId\":\"" + updated.getString("file_id") + "\"}";
		assertEquals(9, cloud(tap.downloadArchive(updatedDownload)).getInt("gold"));

		assertEquals(uuid, cloud(tap.deleteArchive("{\"uuid\":\"" + uuid + "\"}")).getString("uuid"));
		// Deleting the same uuid a second time fails with ok false, the service's 404 forwarded as
		// cloud_404.
		JSONObject missing = cloudResult(tap.deleteArchive("{\"uuid\":\"" + uuid + "\"}"));
		assertFalse(missing.getBoolean("ok"));
		assertEquals("cloud_404", missing.getString("code"));
	}

	/** The tap_cloud_result that answers a pending reply, matched by its request_id. */
	private JSONObject cloudResult(String reply) throws Exception {
		// The result is looked up among the recorded signals, so it exists only after signals has
		// idled the looper; with no match the method throws.
		String requestId = data(reply).getString("request_id");
		for (String signal : game.signals("tap_cloud_result")) {
			JSONObject result = new JSONObject(signal);
			if (requestId.equals(result.getString("request_id"))) {
				return result;
			}
		}
		throw new AssertionError("no tap_cloud_result for " + requestId);
	}

	private JSONObject cloud(String reply) throws Exception {
		JSONObject result = cloudResult(reply);
		// When ok is false the assertion fails and shows the whole result.
		assertTrue(result.toString(), result.getBoolean("ok"));
		return result.getJSONObject("data");
	}

	private static String code(String reply) throws Exception {
		return new JSONObject(reply).getString("code");
	}

	private static JSONObject data(String reply) throws Exception {
		return new JSONObject(reply).getJSONObject("data");
	}
}
