package com.lz.qscanner.model;

import android.text.TextUtils;

import com.obvetro.util.AppUtils;
import com.obvetro.util.DateUtil;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.ScanException;
import com.obvetro.util.StringUtils;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.ui.MyApplication;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * The Class UserInfo encapsulates information about a user and the device.
 * </p>
 * 
 */
public final class UserInfo {

	/** The platform. */
	public String platform;
	
	/** The country code. */
	public int countryCode = -1;
	
	/** The locale. */
	public String locale;
	
	/** id of current user. */
	public String userId;
	
	/** The uuid. */
	public String uuid;
	
	/** The device id of current user. */
	public String deviceId = "8C5ECAEA-73F5-4D44-8B98-C66B2A5D4A25";
	
	/** phone number of current user. */
	public String phoneNumber;
	
	/** The app version. */
	public String version = "1.1.0";
	
	/** The device model. */
	public String model;
	
	/** The channel. */
	public String channel;
	
	/** The os type. */
	public String osType;
	
	/** The os version. */
	public String osVersion;
	
	/** The register uuid. */
	public String registerUuid;
	
	/** The register sub channel. */
	public String regSubChannel;
	
	/** The vip status of current user. */
	private boolean vip;
	
	/** The vip expire date of current user. */
	private String vipExpireDate;
	
	/**
	 * Looks up countryCode from the default locale's country name, taken in US English. deviceId
	 * and registerUuid are replaced only when isNew is true; otherwise the field defaults stay.
	 */
	public UserInfo(boolean isNew) {
		version = AppUtils.getVersionName();
		
		FileDao fileDao = new FileDao(MyApplication.getInstance());
		fileDao.open();
		String countryName = Locale.getDefault().getDisplayCountry(Locale.US);
		countryCode = fileDao.getAreaCode(countryName);
		fileDao.close();
		
		model = android.os.Build.MODEL;
		locale = "";
		uuid = StringUtils.getLocaleTag();
		if (isNew) {
			deviceId = DeviceUtils.getDeviceId();
			registerUuid = DeviceUtils.getDeviceId();
		}
		osType = "ANDROID";
		channel = AppUtils.getMetaString("BaiduMobAd_CHANNEL");
		osVersion = android.os.Build.VERSION.RELEASE;
		platform = "ANDROID";
		regSubChannel = AppUtils.getMetaString("BaiduMobAd_CHANNEL");
	}
	
	/**
	 * Fields are assigned before userId is checked, so a rejected response still overwrites them.
	 */
	public void parseLoginResponse(String response) throws ScanException {
		try {
			JSONObject jsonObj = new JSONObject(response);
			
			userId = jsonObj.optString("id");
			vip = (jsonObj.optInt("vip", 0) == 1);
			vipExpireDate = jsonObj.optString("vipExpireDate", "");
			countryCode = jsonObj.optInt("countryCode");
			phoneNumber = jsonObj.optString("phoneNumber", "");
			regSubChannel = jsonObj.optString("regSubChannel", "");
			registerUuid = StringUtils.getJsonString(jsonObj, "registerUuid");
			deviceId = StringUtils.getJsonString(jsonObj, "lastDeviceId");
			
			// An empty id makes this throw ScanException. The message is "reason" if present, else
			// "msg", else "no userId".
			if (TextUtils.isEmpty(userId)) {
				String msg = StringUtils.getJsonString(jsonObj, "reason");
				if (TextUtils.isEmpty(msg)) {
					msg = StringUtils.getJsonString(jsonObj, "msg");
				}
				if (TextUtils.isEmpty(msg)) {
					msg = "no userId";
				}
				
				throw new ScanException(msg);
			}
		} catch (JSONException e) {
			ScannerApiClient.getInstance();
			throw new ScanException(ScannerApiClient.getErrorMessage(e, ""));
		}
	}

	/**
	 * A date not after now, or one that fails to parse as yyyy-MM-dd, clears vipExpireDate in
	 * place and returns "".
	 */
	public String getVipExpireDate() {
		try {
			Date dateVip = DateUtil.createChinaFormat("yyyy-MM-dd").parse(vipExpireDate);
			if (!dateVip.after(new Date())) {
				vipExpireDate = "";
			} 
		} catch (Exception e) {
			e.printStackTrace();
			vipExpireDate = "";
		}
		return vipExpireDate;
	}
}
