/*
 * Builds server URLs and sends the app's HTTP requests through one shared static AsyncHttpClient,
 * handing each response to the caller's loopj handler. Paths are joined onto the main or front
 * server URL that GeneralHelper returns for the Context stored by setContext, often with
 * Constants.DOWNLOAD or Constants.API_PREFIX between them. The firmware and statistics calls first
 * look up a product setting from ServerSettingParser for the connected model and take their path
 * from it. Each request method that goes on to send sets a retry count of one on the shared
 * client, and that setting holds for all later requests.
 */
package com.gallavik.seventeen2.Helper;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.gallavik.seventeen2.Base.Constants;

import java.util.HashMap;

public class APIClient {
	/**
	 * Shared by every request below, so any setting made on it applies to all callers.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * Static, so it stays set until the next setContext call; every GeneralHelper lookup here
	 * passes it, except the model lookups in the two firmware version methods.
	 */
	private static Context context;

	public static void setContext(Context _context) {
		context = _context;
	}

	// 프로필 이미지 URL
	public static String getProfileImageUrl() {
		// Image folders sit under the download path of the main server, e.g. main URL + DOWNLOAD +
		// memberskin/profile/; the trailing slash lets a file name be appended directly.
		return GeneralHelper.getInstance(context).getMainServerUrl() + Constants.DOWNLOAD + "memberskin/profile/";
	}

	// 배경 이미지 URL
	public static String getBackgroundImageUrl() {
		return GeneralHelper.getInstance(context).getMainServerUrl() + Constants.DOWNLOAD + "memberskin/background/";
	}


	/**
	 * The firmware folder getters differ only in their folder name; none of them adds API_PREFIX.
	 */
	public static String getBandFirmwareUrl() {
		return GeneralHelper.getInstance(context).getMainServerUrl() + Constants.DOWNLOAD + "firmwareBandV1/";
	}
	public static String getBandFactoryFirmwareUrl() {
		return GeneralHelper.getInstance(context).getMainServerUrl() + Constants.DOWNLOAD + "factoryfirmwareBandV1/";
	}
	public static String getNordicFirmwareUrl() {
		return GeneralHelper.getInstance(context).getMainServerUrl() + Constants.DOWNLOAD + "firmwareNordic/";
	}
	public static String getNordicFactoryFirmwareUrl() {
		return GeneralHelper.getInstance(context).getMainServerUrl() + Constants.DOWNLOAD + "factoryfirmwareNordic/";
	}
	// 펌웨어 URL
	public static String getFirmwareUrlV1() {
		return GeneralHelper.getInstance(context).getMainServerUrl() + Constants.DOWNLOAD + "firmwareV1/";
	}
	// 펌웨어 URL
	public static String getFactoryFirmwareUrlV1() {
		return GeneralHelper.getInstance(context).getMainServerUrl() + Constants.DOWNLOAD + "factoryfirmwareV1/";
	}


	// 펌웨어 URL
	public static String getFirmwareUrlV2() {
		return GeneralHelper.getInstance(context).getMainServerUrl() + Constants.DOWNLOAD + "firmwareV2/";
	}
	// 펌웨어 URL
	public static String getFactoryFirmwareUrlV2() {
		return GeneralHelper.getInstance(context).getMainServerUrl() + Constants.DOWNLOAD + "factoryfirmwareV2/";
	}
	// 좌석현황 URL
	public static String getConcertSeatUrl() {
		// Unlike the download getters, this one points into the API path.
		return GeneralHelper.getInstance(context).getMainServerUrl() + Constants.API_PREFIX + "seats/search/current";
	}
	// 내서버 URL
	private static String getMainServerUrl(String _url) {
		return GeneralHelper.getInstance(context).getMainServerUrl() + _url;
	}

	// 이미지 URL
	public static String getPosterUrl() {
		// Goes straight under the main server URL, with neither DOWNLOAD nor API_PREFIX.
		return GeneralHelper.getInstance(context).getMainServerUrl() + "poster/current";
	}

	public static void posterVersion(AsyncHttpResponseHandler responseHandler) {
		String _url = GeneralHelper.getInstance(context).getMainServerUrl();
		// With no main server URL yet, the method returns without sending, and the handler gets no
		// callback at all.
		if (_url == null || _url.length() == 0)
			return;

		client.setMaxRetriesAndTimeout(1, 5);

		_url = GeneralHelper.getInstance(context).getMainServerUrl();
		_url += Constants.API_PREFIX;

		// Null params mean a bare GET with no query string.
		client.get(_url + "posters/search/currentVersion", null, responseHandler);
	}

	public static void getConcertDateList(AsyncHttpResponseHandler responseHandler)
	{
		String _url = GeneralHelper.getInstance(context).getMainServerUrl();
		if (_url == null || _url.length() == 0)
			return;

		client.setMaxRetriesAndTimeout(1, 5);

		_url = GeneralHelper.getInstance(context).getMainServerUrl();
		_url += Constants.API_PREFIX;
		client.get(_url + "seats/getConcertDateList", null, responseHandler);
	}

	/**
	 * Params on a GET travel in the query string, here date_index; the row, seat and control-data
	 * calls below add section_index, row_index and seat_index in that nesting.
	 */
	public static void getSectionList(AsyncHttpResponseHandler responseHandler,int date_index)
	{
		client.setMaxRetriesAndTimeout(1, 5);

		String _url = GeneralHelper.getInstance(context).getMainServerUrl();

		if (_url == null || _url.length() == 0)
			return;
		_url += Constants.API_PREFIX;

		RequestParams params = new RequestParams();
		params.put("date_index", date_index);

		client.get(_url + "seats/getSectionList", params, responseHandler);

	}

	public static void getRowList(AsyncHttpResponseHandler responseHandler,int date_index,int section_index)
	{
		client.setMaxRetriesAndTimeout(1, 5);

		String _url = GeneralHelper.getInstance(context).getMainServerUrl();
		_url += Constants.API_PREFIX;

		RequestParams params = new RequestParams();
		params.put("date_index", date_index);
		params.put("section_index", section_index);

		client.get(_url + "seats/getRowList", params, responseHandler);

	}

	public static void getSeatList(AsyncHttpResponseHandler responseHandler,int date_index,int section_index,int row_index)
	{
		client.setMaxRetriesAndTimeout(1, 5);

		String _url = GeneralHelper.getInstance(context).getMainServerUrl();
		_url += Constants.API_PREFIX;

		RequestParams params = new RequestParams();
		params.put("date_index", date_index);
		params.put("section_index", section_index);
		params.put("row_index", row_index);

		client.get(_url + "seats/getSeatList", params, responseHandler);

	}

	public static void getControlData(AsyncHttpResponseHandler responseHandler,int date_index,int section_index,int row_index,int seat_index)
	{
		client.setMaxRetriesAndTimeout(1, 5);

		String _url = GeneralHelper.getInstance(context).getMainServerUrl();
		_url += Constants.API_PREFIX;

		RequestParams params = new RequestParams();
		params.put("date_index", date_index);
		params.put("section_index", section_index);
		params.put("row_index", row_index);
		params.put("seat_index", seat_index);

		client.get(_url + "seats/getControlData", params, responseHandler);

	}

	/**
	 * Builds on Constants.ROOT_SERVER instead of GeneralHelper, so it needs neither the stored
	 * context nor a known main server URL; product_index goes out as the index parameter.
	 */
	public static void frontServerUrl(AsyncHttpResponseHandler responseHandler,int product_index)
	{
		client.setMaxRetriesAndTimeout(1, 5);

		String _url = Constants.ROOT_SERVER;
		_url += Constants.API_PREFIX;

		RequestParams params = new RequestParams();
		params.put("index",product_index);

		client.get(_url + "product/search/getFrontUrl", params, responseHandler);

	}

	/**
	 * Chooses the version endpoint in order. A non-empty product setting for the connected model
	 * wins, sending a GET to its firmware_url under the main server URL. Otherwise the model enum
	 * picks one of three fixed paths, and a model matching none of them sends nothing, so no
	 * callback follows. The setting is looked up under Constants.KPOP_GROUP_NAME, while the
	 * statistics methods use the group name that GeneralHelper reports.
	 */
	public static void firmwareVersion(AsyncHttpResponseHandler responseHandler) {
		client.setMaxRetriesAndTimeout(1, 5);


		String model = GeneralHelper.getInstance(null).connectedModelName.valueOf();
		HashMap<String, Object> productSetting = ServerSettingParser.getInstance().getProductSetting(Constants.KPOP_GROUP_NAME, model);

		String _url = GeneralHelper.getInstance(context).getMainServerUrl();

		// A non-empty map marks a configured product; an empty one falls through to the fixed
		// paths below.
		if (productSetting.size() > 0) {
			String firmwareUrl = (String) productSetting.get("firmware_url");
			String factoryFirmwareUrl  =  (String) productSetting.get("factory_firmware_url");

			client.get(getMainServerUrl(firmwareUrl), null, responseHandler);
		}
		 else if (GeneralHelper.getInstance(context).connectedModelName.equals(GeneralHelper.DeviceModelName.LIGHT_STICK_1010)) {
			// The fallback paths are joined straight onto the main URL, without API_PREFIX.
			client.get(_url + "firmwaresV1/search/currentVersion", null, responseHandler);
		} else if (GeneralHelper.getInstance(context).connectedModelName.equals(GeneralHelper.DeviceModelName.LIGHT_STICK_1020)) {
			client.get(_url + "firmwaresV2/search/currentVersion", null, responseHandler);
		} else if (GeneralHelper.getInstance(context).connectedModelName.equals(GeneralHelper.DeviceModelName.LIGHT_STICK_NORDIC)) {
			client.get(_url + "firmwareNordic/search/currentVersion", null, responseHandler);
		}
	}

	/**
	 * Same selection as firmwareVersion, but with factory_firmware_url and the factory paths.
	 */
	public static void firmwareInitializeVersion(AsyncHttpResponseHandler responseHandler) {
		client.setMaxRetriesAndTimeout(1, 5);


		String model = GeneralHelper.getInstance(null).connectedModelName.valueOf();
		HashMap<String, Object> productSetting = ServerSettingParser.getInstance().getProductSetting(Constants.KPOP_GROUP_NAME, model);

		String _url = GeneralHelper.getInstance(context).getMainServerUrl();
		if (productSetting.size() > 0) {

			String factoryFirmwareUrl  =  (String) productSetting.get("factory_firmware_url");

			client.get(getMainServerUrl(factoryFirmwareUrl), null, responseHandler);
		}
		else if (GeneralHelper.getInstance(context).connectedModelName.equals(GeneralHelper.DeviceModelName.LIGHT_STICK_1010)) {
			client.get(_url + "factoryfirmwaresV1/search/currentVersion", null, responseHandler);
		} else if (GeneralHelper.getInstance(context).connectedModelName.equals(GeneralHelper.DeviceModelName.LIGHT_STICK_1020)) {
			client.get(_url + "factoryfirmwaresV2/search/currentVersion", null, responseHandler);
		} else if (GeneralHelper.getInstance(context).connectedModelName.equals(GeneralHelper.DeviceModelName.LIGHT_STICK_NORDIC)) {
			client.get(_url + "factoryfirmwareNordic/search/currentVersion", null, responseHandler);
		}
	}

	// 최신 앱정보 가져오기
	public static void appSettingVersion(AsyncHttpResponseHandler responseHandler) {
		// The app, skin and main-image version lookups share one shape: return early when there is
		// no main URL, otherwise GET API_PREFIX plus a fixed currentVersion path.
		String _url = GeneralHelper.getInstance(context).getMainServerUrl();
		if (_url == null || _url.length() == 0)
			return;

		client.setMaxRetriesAndTimeout(1, 5);

		_url = GeneralHelper.getInstance(context).getMainServerUrl();
		_url += Constants.API_PREFIX;

		client.get(_url + "version/search/currentVersion", null, responseHandler);
	}

	// 최신 스킨버전 가져오기
	public static void skinVersion(AsyncHttpResponseHandler responseHandler) {
		String _url = GeneralHelper.getInstance(context).getMainServerUrl();
		if (_url == null || _url.length() == 0)
			return;

		client.setMaxRetriesAndTimeout(1, 5);

		_url = GeneralHelper.getInstance(context).getMainServerUrl();
		_url += Constants.API_PREFIX;

		client.get(_url + "skins/search/currentVersion", null, responseHandler);
	}

	// 최신 메인이미지버전 가져오기
	public static void mainImageVersion(AsyncHttpResponseHandler responseHandler) {
		String _url = GeneralHelper.getInstance(context).getMainServerUrl();
		if (_url == null || _url.length() == 0)
			return;

		client.setMaxRetriesAndTimeout(1, 5);

		_url = GeneralHelper.getInstance(context).getMainServerUrl();
		_url += Constants.API_PREFIX;

		client.get(_url + "mainImages/search/currentVersion", null, responseHandler);
	}

	// 최신 콘서트 스케쥴 가져오기
	public static void concertSchedules(AsyncHttpResponseHandler responseHandler) {
		// Schedules come from the front server URL instead of the main one; the same early return
		// for an empty URL applies.
		String _url = GeneralHelper.getInstance(context).getFrontServerUrl();
		if (_url == null || _url.length() == 0)
			return;

		client.setMaxRetriesAndTimeout(1, 5);

		_url = GeneralHelper.getInstance(context).getFrontServerUrl();
		_url += Constants.API_PREFIX;

		client.get(_url + "schedules/search/getConcertSchedules", null, responseHandler);
	}

	/**
	 * Posts one firmware update result as form fields. device_type is fixed, the old and new
	 * versions pass through, and result is 1 with its text on success or 0 otherwise. The target
	 * is main URL + API_PREFIX + firmware_statistics_url from the product setting for the reported
	 * group and connected model; with no setting nothing is sent and the handler is not called.
	 */
	public static void firmwareStatistics(AsyncHttpResponseHandler responseHandler, String _oldVer, String _newVer, boolean m_isUpdateSuccess) {
		client.setMaxRetriesAndTimeout(1, 5);

		RequestParams params = new RequestParams();
		params.put("user_id", "");
		params.put("device_id", "");
		params.put("device_type", "AOS");
		params.put("firmware_oldversion", _oldVer);
		params.put("firmware_newversion", _newVer);

		if (m_isUpdateSuccess) {
			params.put("result", "1");
			params.put("result_string", "Sucess");
		}
		else {
			params.put("result", "0");
			params.put("result_string", "Fail");
		}

		String model = GeneralHelper.getInstance(context).connectedModelName.valueOf();
		final String _kpopGroup = GeneralHelper.getInstance(context).getKPOPGroupName();
		HashMap<String, Object> productSetting = ServerSettingParser.getInstance().getProductSetting(_kpopGroup, model);

		if (productSetting.size() > 0) {

			String firmware_statistics_url = (String) productSetting.get("firmware_statistics_url");

			String _url = GeneralHelper.getInstance(context).getMainServerUrl();
			_url += Constants.API_PREFIX;

			client.post(_url + firmware_statistics_url, params, responseHandler);

		}
	}

	/**
	 * Same as firmwareStatistics, except the path comes from factory_firmware_statistics_url.
	 */
	public static void factoryfirmwareStatistics(AsyncHttpResponseHandler responseHandler, String _oldVer, String _newVer, boolean m_isUpdateSuccess) {
		client.setMaxRetriesAndTimeout(1, 5);

		RequestParams params = new RequestParams();
		params.put("user_id", "");
		params.put("device_id", "");
		params.put("device_type", "AOS");
		params.put("firmware_oldversion", _oldVer);
		params.put("firmware_newversion", _newVer);

		if (m_isUpdateSuccess) {
			params.put("result", "1");
			params.put("result_string", "Sucess");
		}
		else {
			params.put("result", "0");
			params.put("result_string", "Fail");
		}

		String model = GeneralHelper.getInstance(context).connectedModelName.valueOf();
		final String _kpopGroup = GeneralHelper.getInstance(context).getKPOPGroupName();
		HashMap<String, Object> productSetting = ServerSettingParser.getInstance().getProductSetting(_kpopGroup, model);

		if (productSetting.size() > 0) {

			String factory_firmware_statistics_url = (String) productSetting.get("factory_firmware_statistics_url");


			String _url = GeneralHelper.getInstance(context).getMainServerUrl();
			_url += Constants.API_PREFIX;

			client.post(_url + factory_firmware_statistics_url, params, responseHandler);

		}
	}

	/**
	 * Posts the seat selection, its label, the control data, the concert date and the app version
	 * as form fields. Unlike the firmware statistics, the seat_statistics_url path is joined to
	 * the main URL without API_PREFIX. An empty product setting means no request and no callback.
	 */
	public static void seatStatistics(AsyncHttpResponseHandler responseHandler, String seatData,String seatString
	,String controlData, String concertDate,String appVersion) {
		client.setMaxRetriesAndTimeout(1, 5);

		RequestParams params = new RequestParams();
		params.put("user_id", "");
		params.put("device_id", "");
		params.put("device_type", "AOS");
		params.put("seat_data", seatData);
		params.put("seat_string", seatString);
		params.put("control_data", controlData);
		params.put("concert_date", concertDate);
		params.put("app_version", appVersion);

		String model = GeneralHelper.getInstance(context).connectedModelName.valueOf();
		final String _kpopGroup = GeneralHelper.getInstance(context).getKPOPGroupName();
		HashMap<String, Object> productSetting = ServerSettingParser.getInstance().getProductSetting(_kpopGroup, model);

		if (productSetting.size() > 0)
		{

			String seatStatisticsUrl= (String) productSetting.get("seat_statistics_url");

			String _url = GeneralHelper.getInstance(context).getMainServerUrl();

			client.post(_url + seatStatisticsUrl, params, responseHandler);

		}
	}
}
