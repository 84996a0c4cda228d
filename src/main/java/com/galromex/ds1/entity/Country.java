package com.galromex.ds1.entity;

import com.galromex.common.persistence.DataEntity;

public class Country extends DataEntity<Country> {
	private static final long serialVersionUID = 1L;
}
