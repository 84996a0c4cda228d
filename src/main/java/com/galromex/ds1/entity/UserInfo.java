package com.galromex.ds1.entity;

import com.galromex.common.persistence.DataEntity;

public class UserInfo extends DataEntity<UserInfo> {
	private static final long serialVersionUID = 1L;
	private String userName;
	private String head;
	private String realName;
	private Integer age;
	private String tel;
	private String country;
	private String states;
	private String address;
	private String email;
	private String desc;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public void setAge(Integer age) {
		this.age = age;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setStates(String states) {
		this.states = states;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
