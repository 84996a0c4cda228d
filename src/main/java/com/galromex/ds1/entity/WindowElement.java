package com.galromex.ds1.entity;

import com.galromex.common.persistence.DataEntity;

public class WindowElement extends DataEntity<WindowElement> {
	private static final long serialVersionUID = 1L;
}
