package com.pelladex.print.auth.oauth2;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the OAuth2 token endpoint, read with Gson.
 */
public class TokenResult {

	@SerializedName("access_token")
	private String accessToken;

	@SerializedName("refresh_token")
	private String refreshToken;

	/**
	 * Integer rather than int, so an answer without expires_in gives null, not 0; check for null
	 * before unboxing.
	 */
	@SerializedName("expires_in")
	private Integer expiresIn;

	@SerializedName("error")
	private String error;

	@SerializedName("error_description")
	private String errorDescription;

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public Integer getExpiresIn() {
		return expiresIn;
	}

	public String getError() {
		return error;
	}

	public String getErrorDescription() {
		return errorDescription;
	}
}
