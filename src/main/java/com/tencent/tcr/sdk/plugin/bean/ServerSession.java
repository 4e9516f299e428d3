/*
 * Holds the server's session reply as decoded from JSON. The reply comes either straight through
 * parse, or through parseBase64ServerSession, which checks the Base64 format, decodes it and hands
 * the text to parse. parse keeps only replies whose code and retcode are both zero and whose sdp
 * is non-empty, and turns anything else into null. The accessors choose between the two reported
 * server addresses and test the plan name. toString prints every field for the logs.
 */
package com.tencent.tcr.sdk.plugin.bean;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.annotations.SerializedName;
import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.data.ScreenConfig;
import com.tencent.tcr.sdk.plugin.utils.CharsetConstants;
import com.tencent.tcr.sdk.plugin.utils.JsonUtils;

public class ServerSession {
    private static final String TAG = "ServerSession";

    /**
     * Zero is the only value isValid accepts, for both code and retcode.
     */
    public static final int SERVER_ANSWER_CODE_OK = 0;
    public static final int SERVER_ANSWER_CODE_BUSY = 1;

    @SerializedName("type")
    public String type;
    @SerializedName("sdp")
    public String sdp;
    @SerializedName("plat")
    public String platform;
    @SerializedName("server_ip")
    public String serverIp;
    /**
     * Keeps this default value unless the parsed JSON sets server_port.
     */
    @SerializedName("server_port")
    public String serverPort = "7392";
    @SerializedName("user_ip")
    public String userIp;
    @SerializedName("user_distance_km")
    public String userDistance;
    @SerializedName("source_server_ip")
    public String sourceIp;
    @SerializedName("host_user_id")
    public String hostUserID;
    @SerializedName("app_id")
    public long appId;
    @SerializedName("server_version")
    public String serverVersion;
    @SerializedName("game_id")
    public String gameID;
    @SerializedName("region")
    public String region;
    /**
     * Starts at -1 rather than at the OK value. A reply that never sets code to 0 therefore fails
     * isValid, while retcode starts at 0 and passes when the reply leaves it unset.
     */
    @SerializedName("code")
    public int code = -1;
    @SerializedName("retcode")
    public int codeOnlyForReconnection;
    @SerializedName("message")
    public String message;
    @SerializedName("request_id")
    public String requestID;
    @SerializedName("user_id")
    public String userID;
    @SerializedName("input_seat")
    public int inputSeat;
    @SerializedName("role")
    public String role;
    @SerializedName("instance_type")
    public String instanceType;
    @SerializedName("metric_key")
    public String metricKey;
    @SerializedName("screen_config")
    public ScreenConfig screenConfig;
    @SerializedName("video")
    public VideoResolution videoResolution;
    @SerializedName("sdk_config")
    public SdkConfig sdkConfig;

    @SerializedName("xr_config")
    public XrConfig xrConfig;

    @SerializedName("plan")
    public String plan;

    @SerializedName("plan_meta")
    public PlanMeta planMeta;

    /**
     * 解析server session
     *
     * @param jsonString json格式的server session
     * @return 成功返回ServerSession结构，失败返回null
     */
    public static ServerSession parse(String jsonString) {
        // A null from fromJson ends parsing here with a warning, before isValid is reached.
        ServerSession session = JsonUtils.fromJson(jsonString, ServerSession.class, true);
        if (session == null) {
            LogUtils.w(TAG, "parse() fromJson fail.");
            return null;
        }
        // The parsed object is thrown away unless it passes isValid. Its full toString, sdp
        // included, is written to the error log.
        if (!session.isValid()) {
            LogUtils.e(TAG, "parse() session !valid. session=" + session);
            return null;
        }
        return session;
    }

    /**
     * 是否是有效的server session
     *
     * @return true：有效；false：无效。
     */
    private boolean isValid() {
        // Worked cases: code 0, retcode 0 and a non-empty sdp gives true. A code of 1
        // (SERVER_ANSWER_CODE_BUSY) gives false, and so does code 0 with a null or empty sdp.
        return this.code == SERVER_ANSWER_CODE_OK
                && this.codeOnlyForReconnection == SERVER_ANSWER_CODE_OK
                && !TextUtils.isEmpty(this.sdp);
    }

    /**
     * 将Base64编码的server session解析出来
     *
     * @param base64EncodeSession Base64编码的server session
     * @return 成功返回ServerSession结构，失败返回null
     */
    public static ServerSession parseBase64ServerSession(String base64EncodeSession) {
        // The pattern accepts groups of four Base64 characters, optionally ending in one padded
        // group. "ABCD" and "ABC=" pass, while "ABC" and "AB=C" fail. The text's length is
        // therefore a multiple of four. An empty string would match the pattern, but the isEmpty
        // check rejects it first.
        if (TextUtils.isEmpty(base64EncodeSession) || !base64EncodeSession.matches(
                "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)?$")) {
            LogUtils.d(TAG, "serverSession not base64 encoded:" + base64EncodeSession);
            return null;
        }
        byte[] result = Base64.decode(base64EncodeSession, Base64.NO_WRAP);
        // The decoded bytes become text through CharsetConstants.DEFAULT_CHARSET, and that text
        // then goes through the same JSON parsing and validity check as parse.
        String serverSession = new String(result, CharsetConstants.DEFAULT_CHARSET);
        LogUtils.d(TAG, "serverSession:" + serverSession);
        return parse(serverSession);
    }

    /**
     * 获取OC的地址，即server_ip的值。
     *
     * @return OC的地址。
     */
    public String getOcIp() {
        return serverIp;
    }

    /**
     * 获取服务端地址，source_server_ip不为空且与server_ip不同时取source_server_ip，否则取server_ip。
     *
     * @return 服务端地址
     */
    public String getServerIp() {
        // Prefers sourceIp only when it is non-empty and differs from serverIp. With sourceIp "B"
        // and serverIp "A" it returns "B". With sourceIp empty, null or also "A", it returns "A".
        if (!TextUtils.isEmpty(sourceIp) && !TextUtils.equals(sourceIp, serverIp)) {
            return sourceIp;
        } else {
            return serverIp;
        }
    }

    /**
     * 是否是MobilePlanJetson方案
     */
    public boolean isTcrJ() {
        // TextUtils.equals handles null, so a session with no plan returns false.
        return TextUtils.equals(plan, "MobilePlanJetson");
    }


    @Override
    public String toString() {
        return "ServerSession{" +
                "type='" + type + '\'' +
                ", sdp='" + sdp + '\'' +
                ", platform='" + platform + '\'' +
                ", serverIp='" + serverIp + '\'' +
                ", serverPort='" + serverPort + '\'' +
                ", userIp='" + userIp + '\'' +
                ", userDistance='" + userDistance + '\'' +
                ", sourceIp='" + sourceIp + '\'' +
                ", hostUserID='" + hostUserID + '\'' +
                ", appId=" + appId +
                ", serverVersion='" + serverVersion + '\'' +
                ", gameID='" + gameID + '\'' +
                ", region='" + region + '\'' +
                ", code=" + code +
                ", codeOnlyForReconnection=" + codeOnlyForReconnection +
                ", message='" + message + '\'' +
                ", requestID='" + requestID + '\'' +
                ", userID='" + userID + '\'' +
                ", inputSeat=" + inputSeat +
                ", role='" + role + '\'' +
                ", instanceType='" + instanceType + '\'' +
                ", metricKey='" + metricKey + '\'' +
                ", screenConfig=" + screenConfig +
                ", videoResolution=" + videoResolution +
                ", sdkConfig=" + sdkConfig +
                ", xrConfig=" + xrConfig +
                ", plan='" + plan + '\'' +
                ", planMeta=" + planMeta +
                '}';
    }

}
