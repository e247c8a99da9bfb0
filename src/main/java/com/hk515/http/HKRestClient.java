/*
 * Builds a JSON REST client pointed at the configured backend and, when a saved login exists,
 * attaches its name and password as HTTP credentials for that host.
 */
package com.hk515.http;

import com.hk515.common.JSONRestClient;
import com.hk515.common.PropertiesManage;
import com.hk515.entity.UserLogin;

import java.net.URI;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;

public class HKRestClient extends JSONRestClient {

	public HKRestClient() {
		// super runs first, so serviceUri and httpClient already exist when setCredentials reads
		// them.
		super(getServer());
		setCredentials();
	}

	/**
	 * The backend base address; the system property hk515.server overrides the default.
	 */
	public static String getServer() {
		return System.getProperty("hk515.server", "http://203.0.113.10:9488/");
	}

	protected void setCredentials() {
		PropertiesManage manage=new PropertiesManage();
		UserLogin infoLogin = manage.GetUser();
		if (infoLogin != null) {
			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			URI serviceAddress = URI.create(this.serviceUri);
			// The scope covers only the host and port of serviceUri; with no explicit port,
			// getPort gives -1, which AuthScope treats as any port.
			credentialsProvider.setCredentials(new AuthScope(serviceAddress.getHost(),
					serviceAddress.getPort()), new UsernamePasswordCredentials(
					infoLogin.getLoginName(), infoLogin.getPassword()));
			this.httpClient.setCredentialsProvider(credentialsProvider);
		}

	}
}
