package com.galromex.ds1.entity;

import com.galromex.common.persistence.DataEntity;

public class WindowLayout extends DataEntity<WindowLayout> {
	private static final long serialVersionUID = 1L;
}
