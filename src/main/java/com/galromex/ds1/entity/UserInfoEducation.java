package com.galromex.ds1.entity;

import com.galromex.common.persistence.DataEntity;

import java.util.Date;

public class UserInfoEducation extends DataEntity<UserInfoEducation> {
	private static final long serialVersionUID = 1L;
	private String userid;
	private String schoolname;
	private String professional;
	private Date startdate;
	private Date enddate;

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setSchoolname(String schoolname) {
		this.schoolname = schoolname;
	}

	public void setProfessional(String professional) {
		this.professional = professional;
	}

	public void setStartdate(Date startdate) {
		this.startdate = startdate;
	}

	public void setEnddate(Date enddate) {
		this.enddate = enddate;
	}
}
