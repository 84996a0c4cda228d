package com.galromex.ds1.entity;

import com.galromex.common.persistence.DataEntity;

public class WindowButtons extends DataEntity<WindowButtons> {
	private static final long serialVersionUID = 1L;
}
