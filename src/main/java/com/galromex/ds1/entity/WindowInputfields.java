package com.galromex.ds1.entity;

import com.galromex.common.persistence.DataEntity;

public class WindowInputfields extends DataEntity<WindowInputfields> {
	private static final long serialVersionUID = 1L;
}
