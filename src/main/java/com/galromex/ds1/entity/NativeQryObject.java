package com.galromex.ds1.entity;

/**
 * 原生SQL查询对象（同common.persistence.NativeQryObject）
 */
public class NativeQryObject extends com.galromex.common.persistence.NativeQryObject {
}
