package com.galromex.ds1.entity.object;

import com.galromex.common.persistence.DataEntity;

public class ObjectSub extends DataEntity<ObjectSub> {
	private static final long serialVersionUID = 1L;
}
