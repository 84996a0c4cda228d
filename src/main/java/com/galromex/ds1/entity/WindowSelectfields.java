package com.galromex.ds1.entity;

import com.galromex.common.persistence.DataEntity;

public class WindowSelectfields extends DataEntity<WindowSelectfields> {
	private static final long serialVersionUID = 1L;
}
