/*
 * Bridges a Godot game to the TapTap Android SDK for SDK startup, login, real-name compliance,
 * analytics users and events, REP links and cloud saves. Every Godot-callable method takes a JSON
 * string, which is parsed leniently, and returns a JSON envelope string with ok, code, message and
 * data fields. Login and cloud-save calls return a pending envelope carrying a request_id at once,
 * and the final result later arrives on a signal carrying that same request_id. Login, compliance
 * and logout share the fields guarded by stateLock. Login, startCompliance and openRepUrl refuse
 * to run until initialize has succeeded.
 */
package com.ixbelia.backtodahuang;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.syvora.game.PrivacyConsentActivity;
import com.taptap.sdk.cloudsave.ArchiveData;
import com.taptap.sdk.cloudsave.ArchiveMetadata;
import com.taptap.sdk.cloudsave.TapTapCloudSave;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapEvent;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.json.JSONObject;

public class TapAndroidPlugin extends GodotPlugin {
	private static final String TAG = "TapAndroidPlugin";
	/**
	 * Accepts 1 to 160 characters drawn from letters, digits and _ - + / = . , : only. For example
	 * "ab_12=" passes, while "a b" fails on the space and an empty string fails on the length
	 * rule.
	 */
	private static final Pattern TAP_USER_ID_PATTERN = Pattern.compile("^[0-9A-Za-z_\\-+/=\\.,:]{1,160}$");

	/**
	 * Guards the four fields declared after initialized, which are written from Godot calls, the
	 * UI thread and SDK callback threads.
	 */
	private final Object stateLock = new Object();
	/**
	 * Set only after TapTapSdk.init returns without throwing, and never reset, so logout does not
	 * require another initialize.
	 */
	private boolean initialized = false;
	/**
	 * Holds the union id, falling back to the open id, or an explicit identifier passed to
	 * startCompliance. It is empty after logout.
	 */
	private String currentComplianceUserIdentifier = "";
	/**
	 * Null means no compliance callback has arrived since the last startCompliance or logout, and
	 * the status payload then reports ready, restricted and retriable as false.
	 */
	private Integer lastComplianceCode = null;
	private String lastComplianceMessage = "";
	/**
	 * Empty when no login is in flight, and otherwise the request id of the single outstanding
	 * login.
	 */
	private String pendingLoginRequestId = "";

	public TapAndroidPlugin(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "TapAndroidPlugin";
	}

	@Override
	public List<String> getPluginMethods() {
		return Arrays.asList(
			"initialize",
			"isPrivacyConsentAccepted",
			"login",
			"getCurrentAccount",
			"logout",
			"startCompliance",
			"getComplianceStatus",
			"openRepUrl",
			"setAnalyticsUser",
			"clearAnalyticsUser",
			"trackEvent",
			"createArchive",
			"listArchives",
			"downloadArchive",
			"updateArchive",
			"deleteArchive"
		);
	}

	@Override
	public Set<SignalInfo> getPluginSignals() {
		// Each signal carries one argument, a JSON string built by emitJsonSignal.
		Set<SignalInfo> signals = new HashSet<>();
		signals.add(new SignalInfo("tap_compliance_event", String.class));
		signals.add(new SignalInfo("tap_login_result", String.class));
		signals.add(new SignalInfo("tap_cloud_result", String.class));
		return signals;
	}

	@UsedByGodot
	public boolean isPrivacyConsentAccepted() {
		Activity activity = getActivity();
		// Returns false instead of throwing when Godot has no current Activity.
		return activity != null && PrivacyConsentActivity.isPrivacyAccepted(activity);
	}

	@UsedByGodot
	public String createArchive(String argsJson) {
		// parseObject turns null, blank or malformed input into an empty object, so absent keys
		// fall back to the opt* defaults.
		JSONObject args = parseObject(argsJson);
		// The id names both the cache file and the later tap_cloud_result signal, so the two can
		// be matched up.
		String requestId = UUID.randomUUID().toString();
		// A missing "data" object is written as "{}".
		File payload = writeCloudPayload(requestId, args.optJSONObject("data"));
		if (payload == null) {
			// A write failure is reported synchronously, and no signal follows.
			return fail("unknown_error", "云存档临时文件写入失败");
		}
		try {
			TapTapCloudSave.createArchive(
				buildArchiveMetadata(args.optJSONObject("metadata")),
				payload.getAbsolutePath(),
				null,
				cloudCallback(requestId, payload)
			);
			// The SDK result arrives later through cloudCallback as tap_cloud_result with this
			// request_id.
			return pending(requestId);
		} catch (Throwable e) {
			// Apart from this branch, the payload file is deleted only inside cloudCallback, so it
			// is removed here when the SDK call itself throws.
			payload.delete();
			return fail("sdk_unavailable", "Tap 云存档创建失败：" + safeMessage(e));
		}
	}

	@UsedByGodot
	public String updateArchive(String argsJson) {
		JSONObject args = parseObject(argsJson);
		String requestId = UUID.randomUUID().toString();
		File payload = writeCloudPayload(requestId, args.optJSONObject("data"));
		if (payload == null) {
			return fail("unknown_error", "云存档临时文件写入失败");
		}
		try {
			TapTapCloudSave.updateArchive(
				args.optString("uuid"),
				buildArchiveMetadata(args.optJSONObject("metadata")),
				payload.getAbsolutePath(),
				null,
				cloudCallback(requestId, payload)
			);
			return pending(requestId);
		} catch (Throwable e) {
			payload.delete();
			return fail("sdk_unavailable", "Tap 云存档更新失败：" + safeMessage(e));
		}
	}

	@UsedByGodot
	public String listArchives(String argsJson) {
		String requestId = UUID.randomUUID().toString();
		try {
			TapTapCloudSave.getArchiveList(cloudCallback(requestId, null));
			return pending(requestId);
		} catch (Throwable e) {
			return fail("sdk_unavailable", "Tap 云存档列表失败：" + safeMessage(e));
		}
	}

	@UsedByGodot
	public String downloadArchive(String argsJson) {
		JSONObject args = parseObject(argsJson);
		String requestId = UUID.randomUUID().toString();
		try {
			TapTapCloudSave.getArchiveData(
				args.optString("uuid"),
				args.optString("fileId"),
				cloudCallback(requestId, null)
			);
			return pending(requestId);
		} catch (Throwable e) {
			return fail("sdk_unavailable", "Tap 云存档下载失败：" + safeMessage(e));
		}
	}

	@UsedByGodot
	public String deleteArchive(String argsJson) {
		String requestId = UUID.randomUUID().toString();
		try {
			TapTapCloudSave.deleteArchive(parseObject(argsJson).optString("uuid"), cloudCallback(requestId, null));
			return pending(requestId);
		} catch (Throwable e) {
			return fail("sdk_unavailable", "Tap 云存档删除失败：" + safeMessage(e));
		}
	}

	/**
	 * Every handler first deletes the payload file when one was given, then emits
	 * tap_cloud_result. Successes use code "ok", while errors use "cloud_" plus the SDK code, so
	 * an SDK code of 404 becomes "cloud_404" with ok false and empty data.
	 */
	private TapCloudSaveRequestCallback cloudCallback(String requestId, File payload) {
		return new TapCloudSaveRequestCallback() {
			private void finish(JSONObject data, String message) {
				if (payload != null) payload.delete();
				emitCloudResult(requestId, true, "ok", message, data);
			}

			@Override
			public void onArchiveCreated(ArchiveData data) {
				finish(archiveJson(data), "创建云存档成功");
			}

			@Override
			public void onArchiveUpdated(ArchiveData data) {
				finish(archiveJson(data), "更新云存档成功");
			}

			@Override
			public void onArchiveDeleted(ArchiveData data) {
				finish(archiveJson(data), "删除云存档成功");
			}

			@Override
			public void onArchiveListResult(List<ArchiveData> archives) {
				JSONObject data = object();
				JSONArray list = new JSONArray();
				// Each archive goes through archiveJson, so its summary comes back as a parsed
				// object rather than a string.
				for (ArchiveData archive : archives) list.put(archiveJson(archive));
				put(data, "archives", list);
				finish(data, "读取云存档列表成功");
			}

			@Override
			public void onArchiveDataResult(byte[] data) {
				if (payload != null) payload.delete();
				// The downloaded bytes are decoded as UTF-8 JSON. Bytes that are not a JSON object
				// still give ok true, but with an empty data object.
				JSONObject json = parseObject(new String(data, StandardCharsets.UTF_8));
				emitCloudResult(requestId, true, "ok", "下载云存档成功", json);
			}

			@Override
			public void onArchiveCoverResult(byte[] cover) {
				// The cover bytes are not forwarded, and only an empty data object is emitted.
				finish(object(), "下载云存档封面成功");
			}

			@Override
			public void onRequestError(int code, String message) {
				if (payload != null) payload.delete();
				emitCloudResult(requestId, false, "cloud_" + code, message, object());
			}
		};
	}

	/**
	 * Maps the game's metadata onto SDK fields. With slot_id "slot_03" the name becomes
	 * "back_to_dahuang_slot_03" and extra becomes "slot_03", and without slot_id "slot_01" is
	 * used. The whole metadata JSON is stored as the summary, and playtime is -1 when
	 * playtime_seconds is absent.
	 */
	private ArchiveMetadata buildArchiveMetadata(JSONObject source) {
		JSONObject data = source == null ? object() : source;
		String slot = data.optString("slot_id", "slot_01");
		return new ArchiveMetadata.Builder()
			.setName("back_to_dahuang_" + slot)
			.setSummary(data.toString())
			.setExtra(slot)
			.setPlaytime(data.optInt("playtime_seconds", -1))
			.build();
	}

	/**
	 * Reverses buildArchiveMetadata: extra is reported as slot_id and the summary string is parsed
	 * back into an object. Null getter results are left out because put skips null values.
	 */
	private JSONObject archiveJson(ArchiveData data) {
		JSONObject json = object();
		put(json, "uuid", data.getUuid());
		put(json, "file_id", data.getFileId());
		put(json, "name", data.getName());
		put(json, "slot_id", data.getExtra());
		put(json, "summary", parseObject(data.getSummary()));
		put(json, "updated_at", data.getModifiedTime());
		return json;
	}

	private File writeCloudPayload(String requestId, JSONObject data) {
		try {
			// A null Activity throws here, the catch below swallows it, and the method returns
			// null, which callers report as a write failure.
			File file = new File(getActivity().getCacheDir(), "tap_cloud_" + requestId + ".json");
			try (FileOutputStream output = new FileOutputStream(file)) {
				output.write((data == null ? object() : data).toString().getBytes(StandardCharsets.UTF_8));
			}
			return file;
		} catch (Throwable ignored) {
			return null;
		}
	}

	private String pending(String requestId) {
		// Produces, for example,
		// {"ok":true,"code":"ok","message":…,"data":{"pending":true,"request_id":"<uuid>"}}.
		return ok("Tap 云存档请求已提交", with(with(object(), "pending", true), "request_id", requestId));
	}

	/**
	 * Same envelope fields as ok and fail, plus a top-level request_id, but sent as a signal
	 * rather than returned.
	 */
	private void emitCloudResult(String requestId, boolean success, String code, String message, JSONObject data) {
		JSONObject payload = object();
		put(payload, "request_id", requestId);
		put(payload, "ok", success);
		put(payload, "code", code);
		put(payload, "message", message);
		put(payload, "data", data);
		emitJsonSignal("tap_cloud_result", payload);
	}

	@UsedByGodot
	public String initialize(String argsJson) {
		JSONObject args = parseObject(argsJson);
		// Consent must be passed explicitly as true, and an absent flag counts as refusal.
		if (!args.optBoolean("privacyConsentAccepted", false)) {
			return fail("privacy_required", "同意隐私政策前不会初始化 TapSDK");
		}

		String clientId = safeTrim(args.optString("clientId"));
		String clientToken = safeTrim(args.optString("clientToken"));
		// Checked before the initialized flag, so a call missing credentials fails even after a
		// successful earlier initialize.
		if (clientId.isEmpty() || clientToken.isEmpty()) {
			return fail("config_missing", "未配置 Tap Client ID / Token");
		}
		// Repeat calls return ok without re-initialising, and any new region or enableLog values
		// are ignored.
		if (initialized) {
			return ok("TapSDK 已初始化", with(object(), "adapter", "tap_android"));
		}

		Activity activity = getActivity();
		if (activity == null) {
			return fail("sdk_unavailable", "Android Activity 不可用");
		}

		try {
			String region = args.optString("region", "CN");
			// Region code: 1 = global, 0 = mainland China
			int regionCode = "GLOBAL".equalsIgnoreCase(region) ? 1 : 0;
			boolean enableLog = args.optBoolean("enableLog", false);

			TapTapSdkOptions sdkOptions = new TapTapSdkOptions(clientId, clientToken, regionCode);
			sdkOptions.setEnableLog(enableLog);
			TapTapComplianceOptions complianceOptions = new TapTapComplianceOptions(true, false);

			// The application context is passed instead of the Activity.
			TapTapSdk.init(activity.getApplicationContext(), sdkOptions, complianceOptions);
			// The callback is registered and the current account is synced before the flag is set.
			// If init or these steps throw, initialized stays false and the call can be retried.
			registerComplianceCallback();
			syncTapDbUserWithCurrentAccount("initialize");
			initialized = true;
			Log.i(TAG, "TapSDK initialized. region=" + regionCode + ", log=" + enableLog);
			return ok(
				"TapSDK 初始化成功",
				with(with(object(), "adapter", "tap_android"), "region", regionCode == 1 ? "GLOBAL" : "CN")
			);
		} catch (Throwable e) {
			Log.e(TAG, "TapSDK init failed", e);
			return fail("unknown_error", "TapSDK 初始化失败：" + safeMessage(e));
		}
	}

	@UsedByGodot
	public String login(String argsJson) {
		if (!initialized) {
			return fail("not_initialized", "TapSDK 尚未初始化");
		}
		Activity activity = getActivity();
		if (activity == null) {
			return fail("sdk_unavailable", "Android Activity 不可用");
		}

		JSONObject args = parseObject(argsJson);
		// An absent or empty scopes array becomes ["public_profile"].
		String[] scopes = parseScopes(args.optJSONArray("scopes"));
		String requestId;
		// Only one login runs at a time. A second call while one is pending returns the existing
		// request id and starts no new login.
		synchronized (stateLock) {
			if (!pendingLoginRequestId.isEmpty()) {
				return ok("TapTap 登录请求已在处理中", with(with(object(), "pending", true), "request_id", pendingLoginRequestId));
			}
			requestId = UUID.randomUUID().toString();
			pendingLoginRequestId = requestId;
		}

		// The login UI is launched on the UI thread, so this method returns the pending envelope
		// before any result exists.
		runOnUiThread(() -> {
			try {
				TapTapLogin.loginWithScopes(activity, scopes, new TapTapCallback<TapTapAccount>() {
					@Override
					public void onSuccess(TapTapAccount tapTapAccount) {
						synchronized (stateLock) {
							// The identifier is stored before the result signal, so a status read
							// triggered by that signal already sees it.
							currentComplianceUserIdentifier = resolveComplianceUserIdentifier(tapTapAccount);
						}
						syncTapDbUser(tapTapAccount, "login");
						completeLogin(requestId, ok("TapTap 登录成功", buildAccountPayload(tapTapAccount)));
					}

					@Override
					public void onFail(TapTapException e) {
						completeLogin(requestId, fail("unknown_error", "TapTap 登录失败：" + safeMessage(e)));
					}

					@Override
					public void onCancel() {
						completeLogin(requestId, fail("user_cancelled", "TapTap 登录已取消"));
					}
				});
			} catch (Throwable e) {
				// A synchronous throw still goes through completeLogin, which clears the pending
				// id so a later login can start.
				completeLogin(requestId, fail("unknown_error", "TapTap 登录调用失败：" + safeMessage(e)));
			}
		});

		return ok("TapTap 登录请求已发起", with(with(object(), "pending", true), "request_id", requestId));
	}

	@UsedByGodot
	public String getCurrentAccount(String argsJson) {
		try {
			// A null account yields data {"logged_in":false} instead of an error.
			return ok("TapTap 账号状态已读取", buildAccountPayload(TapTapLogin.getCurrentTapAccount()));
		} catch (Throwable e) {
			return fail("unknown_error", "读取 TapTap 账号失败：" + safeMessage(e));
		}
	}

	@UsedByGodot
	public String logout(String argsJson) {
		try {
			// A failure to exit compliance is only logged, so the logout itself still goes ahead.
			try {
				TapTapCompliance.exit();
			} catch (Throwable e) {
				Log.w(TAG, "Compliance exit during logout skipped: " + safeMessage(e));
			}
			TapTapLogin.logout();
			clearTapDbUser("logout");
			// Clears the pending login id as well, so a login started before logout no longer
			// blocks a new one. Its late result is still emitted.
			synchronized (stateLock) {
				currentComplianceUserIdentifier = "";
				lastComplianceCode = null;
				lastComplianceMessage = "";
				pendingLoginRequestId = "";
			}
			return ok("TapTap 已退出登录", with(object(), "logged_out", true));
		} catch (Throwable e) {
			return fail("unknown_error", "TapTap 退出登录失败：" + safeMessage(e));
		}
	}

	@UsedByGodot
	public String startCompliance(String argsJson) {
		if (!initialized) {
			return fail("not_initialized", "TapSDK 尚未初始化");
		}
		Activity activity = getActivity();
		if (activity == null) {
			return fail("sdk_unavailable", "Android Activity 不可用");
		}

		JSONObject args = parseObject(argsJson);
		// An explicit identifier wins. Otherwise the current account's union id is used, then its
		// open id.
		String userIdentifier = safeTrim(args.optString("userIdentifier"));
		if (userIdentifier.isEmpty()) {
			TapTapAccount account = TapTapLogin.getCurrentTapAccount();
			userIdentifier = resolveComplianceUserIdentifier(account);
		}
		if (userIdentifier.isEmpty()) {
			return fail("not_logged_in", "TapTap 账号缺少实名标识");
		}

		// The previous code is dropped, so status reports ready false until a new compliance
		// callback records one.
		synchronized (stateLock) {
			currentComplianceUserIdentifier = userIdentifier;
			lastComplianceCode = null;
			lastComplianceMessage = "";
		}

		try {
			TapTapCompliance.startup(activity, userIdentifier);
			// The status reflects only the codes recorded by the callback so far.
			JSONObject status = buildComplianceStatusPayload();
			put(status, "started", true);
			return ok("TapTap 实名防沉迷已启动", status);
		} catch (Throwable e) {
			return fail("unknown_error", "TapTap 实名防沉迷启动失败：" + safeMessage(e));
		}
	}

	@UsedByGodot
	public String getComplianceStatus(String argsJson) {
		try {
			return ok("TapTap 合规状态已读取", buildComplianceStatusPayload());
		} catch (Throwable e) {
			return fail("unknown_error", "读取 TapTap 合规状态失败：" + safeMessage(e));
		}
	}

	@UsedByGodot
	public String openRepUrl(String argsJson) {
		if (!initialized) {
			return fail("not_initialized", "TapSDK 尚未初始化");
		}
		Activity activity = getActivity();
		if (activity == null) {
			return fail("sdk_unavailable", "Android Activity 不可用");
		}
		JSONObject args = parseObject(argsJson);
		String url = safeTrim(args.optString("url"));
		if (url.isEmpty() || (!url.startsWith("http://") && !url.startsWith("https://"))) {
			return fail("invalid_argument", "REP 跳转链接必须是 http 或 https");
		}

		try {
			// An optional REP SDK is tried first. Only when none opens the link does a system
			// ACTION_VIEW intent open it.
			boolean openedByTapSdk = tryOpenRepUrlBySdk(activity, url);
			if (!openedByTapSdk) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// Added so the intent launches as a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}
			String via = openedByTapSdk ? "tap_rep_sdk" : "system_browser";
			Log.i(TAG, "REP opened via " + via);
			return ok("TapTap REP 跳转已打开", with(with(object(), "opened", true), "via", via));
		} catch (Throwable e) {
			return fail("unknown_error", "TapTap REP 跳转失败：" + safeMessage(e));
		}
	}

	@UsedByGodot
	public String setAnalyticsUser(String argsJson) {
		JSONObject args = parseObject(argsJson);
		String openId = safeTrim(args.optString("openId"));
		if (openId.isEmpty()) {
			return fail("invalid_argument", "TapDB 用户标识为空");
		}
		// The response and log carry only an 8-hex-character hash prefix of the id, never the id
		// itself.
		if (!TAP_USER_ID_PATTERN.matcher(openId).matches()) {
			return fail("invalid_argument", "TapDB 用户标识格式非法");
		}

		try {
			TapTapEvent.setUserId(openId, new JSONObject());
			Log.i(TAG, "TapDB user synced: " + hashPrefix(openId));
			return ok("TapDB 用户已绑定", with(object(), "user_hash", hashPrefix(openId)));
		} catch (Throwable e) {
			return fail("unknown_error", "TapDB 用户绑定失败：" + safeMessage(e));
		}
	}

	@UsedByGodot
	public String clearAnalyticsUser(String argsJson) {
		try {
			TapTapEvent.clearUser();
			Log.i(TAG, "TapDB user cleared");
			return ok("TapDB 用户已清除", object());
		} catch (Throwable e) {
			return fail("unknown_error", "TapDB 用户清除失败：" + safeMessage(e));
		}
	}

	@UsedByGodot
	public String trackEvent(String argsJson) {
		JSONObject args = parseObject(argsJson);
		String name = safeTrim(args.optString("name"));
		if (name.isEmpty()) {
			return fail("invalid_argument", "事件名为空");
		}

		try {
			JSONObject properties = args.optJSONObject("properties");
			if (properties == null) properties = new JSONObject();
			// The event API differs between SDK versions, so look it up by reflection
			boolean sent = false;
			// Scans TapTapEvent's public methods for a static addEvent, trackEvent or track taking
			// (String, JSONObject) or (String), and invokes the first match. getMethods has no
			// fixed order, so when several match, which one is used is not determined.
			for (Method method : TapTapEvent.class.getMethods()) {
				String methodName = method.getName();
				if (!"addEvent".equals(methodName) && !"trackEvent".equals(methodName) && !"track".equals(methodName)) {
					continue;
				}
				Class<?>[] parameterTypes = method.getParameterTypes();
				if (Modifier.isStatic(method.getModifiers())
					&& parameterTypes.length == 2
					&& parameterTypes[0] == String.class
					&& parameterTypes[1] == JSONObject.class) {
					method.invoke(null, name, properties);
					sent = true;
					break;
				}
				if (Modifier.isStatic(method.getModifiers())
					&& parameterTypes.length == 1
					&& parameterTypes[0] == String.class) {
					method.invoke(null, name);
					sent = true;
					break;
				}
			}
			// The ok envelope is returned whether or not any method was found.
			if (!sent) {
				Log.i(TAG, "TapDB event method unavailable, local log only: " + name);
			}
			return ok("TapDB 事件已上报", with(object(), "name", name));
		} catch (Throwable e) {
			return fail("unknown_error", "TapDB 事件上报失败：" + safeMessage(e));
		}
	}

	private void registerComplianceCallback() {
		try {
			// Records the code under the lock, then builds the status payload, which re-reads the
			// lock, adds the raw code, and emits tap_compliance_event.
			TapTapCompliance.registerComplianceCallback((code, extra) -> {
				String message = describeComplianceCode(code);
				synchronized (stateLock) {
					lastComplianceCode = code;
					lastComplianceMessage = message;
				}
				JSONObject payload = buildComplianceStatusPayload();
				put(payload, "code", code);
				emitJsonSignal("tap_compliance_event", payload);
				Log.i(TAG, "Compliance event: " + code + " " + message);
			});
		} catch (Throwable e) {
			// A registration failure is only logged, and initialize still succeeds.
			Log.w(TAG, "Compliance callback registration skipped: " + safeMessage(e));
		}
	}

	/**
	 * Turns the envelope string back into an object so request_id can be added. The pending slot
	 * is cleared only when it still holds this id, so a stale callback after logout cannot clear a
	 * newer login's slot.
	 */
	private void completeLogin(String requestId, String payload) {
		JSONObject converted = parseObject(payload);
		put(converted, "request_id", requestId);
		synchronized (stateLock) {
			if (requestId.equals(pendingLoginRequestId)) {
				pendingLoginRequestId = "";
			}
		}
		emitJsonSignal("tap_login_result", converted);
	}

	private void emitJsonSignal(String signalName, JSONObject payload) {
		// SDK callbacks arrive on other threads, so signals are emitted from Godot's render
		// thread.
		runOnRenderThread(() -> emitSignal(signalName, payload.toString()));
	}

	private void syncTapDbUserWithCurrentAccount(String source) {
		try {
			TapTapAccount account = TapTapLogin.getCurrentTapAccount();
			if (account == null) {
				// With no account the TapDB user is cleared, tagged for example
				// "initialize_no_account".
				clearTapDbUser(source + "_no_account");
				return;
			}
			syncTapDbUser(account, source);
		} catch (Throwable e) {
			Log.w(TAG, "TapDB sync skipped: " + safeMessage(e));
		}
	}

	private void syncTapDbUser(TapTapAccount account, String source) {
		String openId = readReflectiveString(account, "getOpenId");
		// An open id that is missing or fails the pattern leaves the current TapDB user untouched.
		if (openId.isEmpty() || !TAP_USER_ID_PATTERN.matcher(openId).matches()) {
			Log.w(TAG, "TapDB setUser skipped(" + source + ")");
			return;
		}
		try {
			TapTapEvent.setUserId(openId, new JSONObject());
			Log.i(TAG, "TapDB user synced(" + source + "): " + hashPrefix(openId));
		} catch (Throwable e) {
			Log.w(TAG, "TapDB setUser failed(" + source + "): " + safeMessage(e));
		}
	}

	private void clearTapDbUser(String source) {
		try {
			TapTapEvent.clearUser();
			Log.i(TAG, "TapDB user cleared(" + source + ")");
		} catch (Throwable e) {
			Log.w(TAG, "TapDB clearUser failed(" + source + "): " + safeMessage(e));
		}
	}

	/**
	 * Every field is read through reflection, so a getter missing from the account class yields
	 * "". compliance_user_id follows the same union-id-then-open-id rule as
	 * resolveComplianceUserIdentifier.
	 */
	private JSONObject buildAccountPayload(TapTapAccount account) {
		JSONObject payload = object();
		put(payload, "logged_in", account != null);
		if (account == null) {
			return payload;
		}

		String openId = readReflectiveString(account, "getOpenId");
		String unionId = readReflectiveString(account, "getUnionId");
		put(payload, "open_id", openId);
		put(payload, "union_id", unionId);
		put(payload, "display_name", readReflectiveString(account, "getName"));
		put(payload, "avatar_url", readReflectiveString(account, "getAvatar"));
		put(payload, "compliance_user_id", !unionId.isEmpty() ? unionId : openId);
		return payload;
	}

	private JSONObject buildComplianceStatusPayload() {
		JSONObject payload = object();
		TapTapAccount account = TapTapLogin.getCurrentTapAccount();
		put(payload, "logged_in", account != null);

		String userIdentifier;
		Integer code;
		String message;
		// The three values are read in one locked step, so identifier, code and message come from
		// the same moment.
		synchronized (stateLock) {
			userIdentifier = currentComplianceUserIdentifier;
			code = lastComplianceCode;
			message = lastComplianceMessage;
		}

		put(payload, "current_user_identifier", userIdentifier);
		// Both values come from static TapTapCompliance getters found by name, and are -1 when the
		// getter is absent or returns a non-number.
		put(payload, "age_range", readIntNoThrow("getAgeRange", -1));
		put(payload, "remaining_time", readIntNoThrow("getRemainingTime", -1));

		if (code != null) {
			put(payload, "last_code", code);
			put(payload, "last_message", message);
			// Only code 500 counts as ready. Every other recorded code gives false.
			put(payload, "ready", code == 500);
			put(payload, "restricted", isRestrictedComplianceCode(code));
			put(payload, "retriable", isRetriableComplianceCode(code));
		} else {
			put(payload, "ready", false);
			put(payload, "restricted", false);
			put(payload, "retriable", false);
		}

		return payload;
	}

	// Looks for an optional REP SDK class with a static open method taking the URL
	private static boolean tryOpenRepUrlBySdk(Activity activity, String url) {
		// Classes are tried in this order. A missing class, or an exception from the invoked
		// method, is swallowed and the next class is tried, so false leads openRepUrl to fall back
		// to the browser.
		String[] candidateClasses = {
			"com.taptap.sdk.rep.TapTapRep",
			"com.taptap.sdk.rep.TapRep",
			"com.taptap.sdk.rep.TapRepClient"
		};

		for (String className : candidateClasses) {
			try {
				for (Method method : Class.forName(className).getMethods()) {
					if (!Modifier.isStatic(method.getModifiers())) continue;
					String name = method.getName();
					if (!"open".equals(name) && !"openUrl".equals(name) && !"Open".equals(name)) continue;
					Class<?>[] params = method.getParameterTypes();
					if (params.length == 1 && params[0] == String.class) {
						method.invoke(null, url);
						return true;
					}
					if (params.length == 2 && params[0] == Activity.class && params[1] == String.class) {
						method.invoke(null, activity, url);
						return true;
					}
				}
			} catch (Throwable ignored) {
			}
		}
		return false;
	}

	/**
	 * Blank entries become "public_profile" and duplicates are kept, so ["", " user_friends "]
	 * gives ["public_profile","user_friends"].
	 */
	private String[] parseScopes(JSONArray scopes) {
		if (scopes == null || scopes.length() == 0) {
			return new String[] { "public_profile" };
		}
		String[] result = new String[scopes.length()];
		for (int i = 0; i < scopes.length(); i++) {
			result[i] = safeTrim(scopes.optString(i));
			if (result[i].isEmpty()) {
				result[i] = "public_profile";
			}
		}
		return result;
	}

	private String resolveComplianceUserIdentifier(TapTapAccount account) {
		String unionId = readReflectiveString(account, "getUnionId");
		if (!unionId.isEmpty()) {
			return unionId;
		}
		return readReflectiveString(account, "getOpenId");
	}

	/**
	 * Calls a public no-argument getter by name and trims its string form. A null target, a
	 * missing getter, a throw or a null result each yield "".
	 */
	private String readReflectiveString(Object target, String getterName) {
		if (target == null) return "";
		try {
			Object result = target.getClass().getMethod(getterName).invoke(target);
			return result == null ? "" : safeTrim(String.valueOf(result));
		} catch (Throwable ignored) {
			return "";
		}
	}

	/**
	 * Invokes a static no-argument getter on TapTapCompliance, and returns the fallback for a
	 * missing method, a throw or a non-Number result.
	 */
	private int readIntNoThrow(String methodName, int fallback) {
		try {
			Object result = TapTapCompliance.class.getMethod(methodName).invoke(null);
			return result instanceof Number ? ((Number) result).intValue() : fallback;
		} catch (Throwable ignored) {
			return fallback;
		}
	}

	/**
	 * Codes without a case get a generic message. 1000 and 1001 count as restricted and retriable
	 * but still fall through to the default here.
	 */
	private String describeComplianceCode(int code) {
		switch (code) {
			case 500:
				return "TapTap 实名防沉迷校验通过";
			case 1030:
				return "当前账号处于防沉迷时段限制";
			case 1050:
				return "当前账号今日游戏时长已耗尽";
			case 1100:
				return "当前年龄段暂无法继续游戏";
			case 1200:
				return "TapTap 合规服务初始化失败或网络异常";
			case 9002:
				return "实名认证已中断";
			default:
				return "TapTap 合规状态已更新";
		}
	}

	private static JSONObject parseObject(String json) {
		try {
			// Valid JSON that is not an object, such as "[1]", also gives an empty object.
			return json == null || json.trim().isEmpty() ? new JSONObject() : new JSONObject(json);
		} catch (Throwable ignored) {
			return new JSONObject();
		}
	}

	private static JSONObject object() {
		return new JSONObject();
	}

	private static String ok(String message, JSONObject data) {
		JSONObject payload = object();
		put(payload, "ok", true);
		put(payload, "code", "ok");
		put(payload, "message", message);
		put(payload, "data", data);
		return payload.toString();
	}

	/**
	 * Failures always carry an empty data object, so callers can read data without a null check.
	 */
	private static String fail(String code, String message) {
		JSONObject payload = object();
		put(payload, "ok", false);
		put(payload, "code", code);
		put(payload, "message", message);
		put(payload, "data", object());
		return payload.toString();
	}

	private static JSONObject with(JSONObject object, String key, Object value) {
		put(object, key, value);
		return object;
	}

	private static void put(JSONObject object, String key, Object value) {
		try {
			// putOpt does nothing when the value is null, so null fields are omitted rather than
			// written as JSON null.
			object.putOpt(key, value);
		} catch (Throwable e) {
			Log.w(TAG, "JSON put skipped for key=" + key + ": " + safeMessage(e));
		}
	}

	private static String safeTrim(String value) {
		return value == null ? "" : value.trim();
	}

	private static String safeMessage(Throwable throwable) {
		// Falls back to toString when getMessage is null, so the text always names at least the
		// exception class.
		return throwable.getMessage() == null ? throwable.toString() : throwable.getMessage();
	}

	/**
	 * Returns the first 8 hex characters, that is the first 4 bytes, of the SHA-256 digest of the
	 * UTF-8 text. An empty input returns "", and a failed digest returns "hash_error".
	 */
	private static String hashPrefix(String value) {
		if (value == null || value.isEmpty()) return "";
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder builder = new StringBuilder();
			for (byte b : bytes) {
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.substring(0, 8);
		} catch (Throwable ignored) {
			return "hash_error";
		}
	}

	/**
	 * Code 500 is not in this list, so a ready status is never also restricted.
	 */
	private boolean isRestrictedComplianceCode(int code) {
		return code == 1000
			|| code == 1001
			|| code == 1030
			|| code == 1050
			|| code == 1100
			|| code == 9002
			|| code == 1200;
	}

	/**
	 * Each retriable code also appears in isRestrictedComplianceCode, so retriable true always
	 * comes with restricted true.
	 */
	private boolean isRetriableComplianceCode(int code) {
		return code == 9002
			|| code == 1000
			|| code == 1001
			|| code == 1200;
	}
}
