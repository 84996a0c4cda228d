package com.galromex.ds1.entity;

import com.galromex.common.persistence.DataEntity;

public class TokenEntity extends DataEntity<TokenEntity> {
	private static final long serialVersionUID = 1L;
	private String userId;
	private String token;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
