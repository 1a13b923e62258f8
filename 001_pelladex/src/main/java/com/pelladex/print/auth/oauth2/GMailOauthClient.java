package com.pelladex.print.auth.oauth2;

public class GMailOauthClient extends AOauthClient {
	
	public static final String OAUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth";
	public static final String OAUTH_TOKEN_URL = "https://oauth2.googleapis.com/token";

	@Override
	public String getOauthUrl() {
		return OAUTH_URL;
	}

	@Override
	public String getScope() {
		// Full mail access scope, as needed for SMTP authentication with an OAuth2 token.
		return "https://mail.google.com/";
	}

	@Override
	public String getOauthTokenUrl() {
		return OAUTH_TOKEN_URL;
	}

}
