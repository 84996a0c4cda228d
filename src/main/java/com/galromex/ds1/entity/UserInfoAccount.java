package com.galromex.ds1.entity;

import com.galromex.common.persistence.DataEntity;

public class UserInfoAccount extends DataEntity<UserInfoAccount> {
	private static final long serialVersionUID = 1L;
	private String userid;
	private String bankname;
	private String cardno;

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setBankname(String bankname) {
		this.bankname = bankname;
	}

	public void setCardno(String cardno) {
		this.cardno = cardno;
	}
}
