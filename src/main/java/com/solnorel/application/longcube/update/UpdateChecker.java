/*
 * Posts the app version and OS details to the product's check_update URL and reads the XML reply
 * into static fields. checkForUpdates returns whether an update is available, and the getters then
 * return what the last successful reply held. Because the state is static, all callers share it,
 * and a later failed check leaves the earlier values in place.
 */
package com.solnorel.application.longcube.update;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.util.SystemInfo;
import com.solnorel.xml.XmlConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

public class UpdateChecker {
	/**
	 * These status values come from the status_code entry in the XML body, not from the HTTP
	 * status line; parseUpdateInfo treats only STATUS_OK as meaning an update exists.
	 */
	public static final String STATUS_OK = "200";
	public static final String STATUS_MULTIPLE_CHOICES = "300";
	public static final String STATUS_BAD_REQUEST = "400";

	public final static String UPDATE_INFO_TAG = "update_info";
	public final static String KEY_STATUS_CODE = "status_code.value";
	public final static String KEY_VERSION_NUMBER = "version_number.value";
	public final static String KEY_UPDATE_PAGE = "update_page.value";
	public final static String KEY_INFO_PAGE = "info_page.value";
	public final static String KEY_DOWNLOAD_LINK = "download_link.value";


	private static String checkUpdateUrl = AppConfig.PRODUCT_URL + "check_update/";
	/**
	 * These fields stay null until a reply carrying STATUS_OK is parsed, and later checks that
	 * fail do not clear them.
	 */
	private static String latestVersion = null;
	private static String updatePageUrl = null;
	private static String infoPageUrl = null;
	private static String downloadUrl = null;
	
	/**
	 * Returns null when the HTTP status is not 200, when there is no content, when status_code is
	 * missing or empty, or when an IOException is caught; otherwise it returns the parsed XML.
	 */
	private static XmlConfig requestUpdateInfo() {
		XmlConfig updateInfo = null;

		//TODO: set timeout

		try {
			System.out.println("Getting software update info from " + checkUpdateUrl);

			HttpClient client = HttpClients.createDefault();
			HttpPost post = new HttpPost(checkUpdateUrl);
			List<BasicNameValuePair> formParams = new ArrayList<BasicNameValuePair>(1);

			formParams.add(new BasicNameValuePair("version", AppConfig.getVersion()));
			formParams.add(new BasicNameValuePair("os_name", SystemInfo.getOsName()));
			formParams.add(new BasicNameValuePair("os_version", SystemInfo.getOsVersion()));
			formParams.add(new BasicNameValuePair("os_architecture", SystemInfo.getOsArchitecture()));
			
			// The four parameters are sent as an application/x-www-form-urlencoded POST body.
			post.setEntity(new UrlEncodedFormEntity(formParams));

            HttpResponse response = client.execute(post);
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            int status = response.getStatusLine().getStatusCode();

            if (status == 200) {
				InputStream is = response.getEntity().getContent();

				if (is != null) {
					updateInfo = new XmlConfig(UPDATE_INFO_TAG, is);
	
					String statusCode = updateInfo.getStringValue(KEY_STATUS_CODE);
	
					// A reply without a status code counts as no reply, so checkForUpdates returns
					// false for it.
					if (statusCode == null || statusCode.length() == 0) {
						updateInfo = null;
					}
				}
            }
            
            post.releaseConnection();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		return updateInfo;
	}

	/**
	 * Any status other than "200", including "300", "400" or null, means no update, and the static
	 * fields are left unchanged.
	 */
	private static boolean parseUpdateInfo(XmlConfig updateInfo) {
		boolean updateAvailable = false;
		String statusCode = updateInfo.getStringValue(KEY_STATUS_CODE);

		if (STATUS_OK.equals(statusCode)) {
			latestVersion = updateInfo.getString(KEY_VERSION_NUMBER);
			updatePageUrl = updateInfo.getString(KEY_UPDATE_PAGE);
			infoPageUrl = updateInfo.getString(KEY_INFO_PAGE);
			downloadUrl = updateInfo.getString(KEY_DOWNLOAD_LINK);
			updateAvailable = true;
		} else {
			updateAvailable = false;
		}
		
		return updateAvailable;
	}
	
	/**
	 * Blocks on the network request, which is why UpdateCheckThread calls it from its own thread.
	 */
	public static boolean checkForUpdates() {
		XmlConfig updateInfo = requestUpdateInfo();
		
		if (updateInfo != null) {
			return parseUpdateInfo(updateInfo);
		} else {
			return false;
		}
	}
	
	public static String getLatestVersion() {
		return latestVersion;
	}

	public static String getUpdatePageUrl() {
		return updatePageUrl;
	}

	public static String getInfoPageUrl() {
		return infoPageUrl;
	}
	
	public static String getDownloadUrl() {
		return downloadUrl;
	}
}
