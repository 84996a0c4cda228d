package com.galromex.ds1.entity;

import com.galromex.common.persistence.DataEntity;

public class State extends DataEntity<State> {
	private static final long serialVersionUID = 1L;
}
