package com.galromex.ds1.entity.object;

import com.galromex.common.persistence.DataEntity;

public class ObjectElement extends DataEntity<ObjectElement> {
	private static final long serialVersionUID = 1L;
}
