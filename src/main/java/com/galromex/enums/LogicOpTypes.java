package com.galromex.enums;

public enum LogicOpTypes {
	blk, bw, cst, elk, eq, gt, gte, in, isn, lk, lt, lte, nbw, neq, nin, nisn, nlk
}
