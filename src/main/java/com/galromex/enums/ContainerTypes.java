package com.galromex.enums;

public enum ContainerTypes {
	cardpanel, chart, container, dataview, form, grid, panel, searchform, tabpanel, toolbar, tree, window
}
