/*
 * Sends reward requests to an ad server. initRewardApi checks and stores the user id and app key,
 * then setRequest adds both to the form parameters and starts a PostAsyncTask that POSTs them off
 * the main thread. The task reads the reply body, and its onPostExecute passes either the
 * exception message or the body to a callback, which initRewardApi turns into one of the RC_
 * result codes. The shared instance keeps the id and key between calls, so setRequest always sends
 * whatever initRewardApi last stored.
 */
package com.brirero.adnetwork;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NmpAdNetwork {
	
	private static NmpAdNetwork instance = null;
	
	private String userId = null;
	private String appAdKey = null;
	
	private static final String AD_API_BASE_URL = "http://api.example";
	
	// 결과 코드
	public static final String RC_SUCCESS = "1"; // seccess
	public static final String RC_EXCEPTION = "100"; // excpt
	
	public static final String RC_USER_ID_ISNULL = "1000"; // 기기의 userId 값 없을 때
	public static final String RC_APP_AD_KEY_ISNULL = "1100"; // 부여 받은 appAdKey 값이 없을 때
	public static final String RC_WRONG_APP_AD_KEY = "1200"; // 작성한 appAdKey 값과 서버의 app table의 값이 일치 하지 않을 때
	public static final String RC_EXPIRE_APP_AD_KEY = "1300"; // 작성한 appAdKey 값은 이미 조회가 완료 되었을 때
	public static final String RC_AD_REWARD_TEMP_ISNULL = "3000"; // 광고 보상 Temp Data 가 없을 때
	
	/**
	 * Creates the shared instance on the first call and returns that same object afterwards, so
	 * the stored id and key are kept between calls.
	 */
	public static NmpAdNetwork getInstance() {
		if (instance == null) {
			instance = new NmpAdNetwork();
		}
		return instance;
	}
	
	/**
	 * http request(POST) 설정 및 호출 함수
	 */
	public void setRequest(String apiUrl, Map<String, String> paramMap,
			AdApiCallback callback) {
		
		Map<String, String> params = new HashMap<String, String>();
		String urlString = AD_API_BASE_URL + apiUrl;
		
		// paramter 셋팅
		if (!isNull(paramMap)) {
			// The caller's own map is used as is, so the two default entries below are written
			// into it, replacing any userId or appAdKey keys it already had.
			params = paramMap;
		}
		
		// 기본으로 넘겨야 하는 Parameter 들
		params.put("userId", userId);
		params.put("appAdKey", appAdKey);
		
		// 호출
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb on, the thread pool lets several requests run at once; in both
			// branches the callback arrives on the main thread through onPostExecute.
			new PostAsyncTask(callback, params, urlString).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new PostAsyncTask(callback, params, urlString).execute();
		}
	}
	
	/**
	 * 초기화 및 광고 보상 요청
	 * @param userId 내부에서 생성된 유니크id (앱테이블 userId 와 매칭 )
	 * @param appAdKey 부여받은 앱인증 키 (앱테이블 appAdKey 와 매칭 )
	 * @param callback http 응답값(Callback - onCompleted) 콜백
	 */
	public void initRewardApi(String userId, String appAdKey, AdApiCallback callback) {
		// userId is checked first, so when both values are missing the callback gets
		// RC_USER_ID_ISNULL; empty strings count as missing because isNull also matches "".
		if (isNull(userId)) {
			callback.onCompleted(null, RC_USER_ID_ISNULL);
			return;
		} else if (isNull(appAdKey)) {
			callback.onCompleted(null, RC_APP_AD_KEY_ISNULL);
			return;
		}
		// These fields must be stored before setRequest runs, because setRequest reads them to
		// fill in the default parameters.
		this.userId = userId;
		this.appAdKey = appAdKey;
		String apiUrl = "/wifi/callback/addNmpAdRewardTime.do";
		
		
		this.setRequest(apiUrl, null,
				new AdApiCallback() {
					@Override
					public void onCompleted(String exceptionMessage, String result) {
						// On a non-200 reply the task returns null with no exception, so result
						// becomes "", counts as missing, and the caller gets RC_EXCEPTION ("100");
						// a server body such as "1200" is passed through unchanged.
						String resultCode = nullToBlank(result);
						// An exception whose message is null or empty skips this branch and also
						// ends up as RC_EXCEPTION; otherwise the message is passed along with an
						// empty result code.
						if (!isNull(exceptionMessage)) {
							callback.onCompleted(exceptionMessage, resultCode);
							return; // 에러 발생 했을 때
						}
						if (isNull(resultCode)) {
							resultCode = RC_EXCEPTION;
						}
						callback.onCompleted(null, resultCode);
					}
				});
	}

	/**
	 * 단말기 고유번호 조회
	 */
	public static String getUserId(Context context) {
		// Returns the Settings.Secure ANDROID_ID through the application context, so any Context
		// works as the argument.
		return Settings.Secure.getString(
				context.getApplicationContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	
	
	/**
	 * HTTP 요청을 비동기 처리
	 */
	private class PostAsyncTask extends AsyncTask<Void, Void, String> {

		final int BACKOFF_MILLI_SECONDS = 1000;
		Map<String, String> params = new HashMap<String, String>(); // 전송 파라미터
		/**
		 * Set on the background thread and read in onPostExecute, which uses it to choose between
		 * sending the error message or the body.
		 */
		Exception exception = null;						// 예외 처리 
		AdApiCallback listener = null;					// 콜백 함수
		String urlString = null;						// 요청 URL
		
		public PostAsyncTask(AdApiCallback callback, Map<String, String> params, String urlString) {
			super();
			this.listener = callback;
			this.params = params;
			this.urlString = urlString;
		}

		@Override
		protected String doInBackground(Void... voids) {
			HttpURLConnection conn = null;
			PrintWriter writer = null;
			BufferedReader reader = null;
			InputStream httpInputStream = null;

			StringBuilder serverResponse = new StringBuilder();
			String response = null;

			try {
				// post 방식으로 넘어가는 문자열 set
				StringBuilder postDataBuilder = new StringBuilder();
				if (!isNull(params)) {
					// Builds key=value pairs joined by '&' in HashMap iteration order, so for
					// example {userId=a b} becomes userId=a+b; the hasNext check keeps a trailing
					// '&' off the end.
					for (Iterator<Map.Entry<String, String>> itr = params
							.entrySet().iterator(); itr.hasNext();) {
						Map.Entry<String, String> entry = itr.next();
						postDataBuilder.append(encodeParam(entry.getKey())).append('=')
								.append(encodeParam(entry.getValue()));
						if (itr.hasNext()) {
							postDataBuilder.append('&');
						}
					}
				}

				// http requset
				URL url = new URL(urlString);
				conn = (HttpURLConnection) url.openConnection();
				conn.setUseCaches(false);
				conn.setDefaultUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded;charset=UTF-8");

				writer = new PrintWriter(conn.getOutputStream());
				writer.write(postDataBuilder.toString());
				writer.flush();
				writer.close();

				// Only HTTP 200 bodies are read. Their lines are joined without separators, and
				// any other status leaves response null.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					httpInputStream = conn.getInputStream();
					reader = new BufferedReader(new InputStreamReader(
							httpInputStream));
					String line = null;

					while ((line = reader.readLine()) != null) {
						serverResponse.append(line);
					}
					response = serverResponse.toString();
					httpInputStream.close();
					reader.close();
				}
			} catch (Exception e) {
				exception = e;
			} finally {
				// Closes whatever was opened, even after an exception; errors from close here are
				// only printed.
				if (!isNull(httpInputStream)) {
					try {
						httpInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (!isNull(writer)) {
					writer.close();
				}
				if (!isNull(reader)) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (!isNull(conn)) {
					conn.disconnect();
				}
			}
			return response;
		}

		/**
		 * 배경작업이 끝난후 호츨 되는 함수
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (!isNull(exception)) {
				listener.onCompleted(exception.getMessage(), null);
			} else {
				listener.onCompleted(null, result);
			}
		}
	}
	
	/**
	 * HTTP 요청 결과 콜백
	 */
	public interface AdApiCallback {
		public void onCompleted(String exceptionMessage, String result);
	}

	/**
	 * Treats both null and the empty string as missing; it is also used for maps and connections,
	 * where only the null check matters.
	 */
	private boolean isNull(Object o) {
		return o == null || "".equals(o);
	}

	private String nullToBlank(String o) {
		return (o == null) ? "" : o;
	}

	private String encodeParam(String value) throws UnsupportedEncodingException {
		// Null stays null; any other value is form-encoded as UTF-8, so spaces become '+'.
		return (value == null) ? null : URLEncoder.encode(value, "UTF-8");
	}
	
}
