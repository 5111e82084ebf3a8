package com.renvivex.applicationutils;

import com.renvivex.network.HttpClient;

/**
 * Process-wide settings, set once by the Application: the server host (scheme, host and port,
 * no trailing slash) and the shared HttpClient.
 */
public class Global {

	private static String serverHost;
	private static HttpClient httpClient;

	public static String getServerHost() {
		return serverHost;
	}

	public static void setServerHost(String serverHost) {
		Global.serverHost = serverHost;
	}

	public static HttpClient getHttpClient() {
		return httpClient;
	}

	public static void setHttpClient(HttpClient httpClient) {
		Global.httpClient = httpClient;
	}
}
