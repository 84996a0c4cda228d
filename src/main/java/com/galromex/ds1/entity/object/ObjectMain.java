package com.galromex.ds1.entity.object;

import com.galromex.common.persistence.DataEntity;

public class ObjectMain extends DataEntity<ObjectMain> {
	private static final long serialVersionUID = 1L;
}
