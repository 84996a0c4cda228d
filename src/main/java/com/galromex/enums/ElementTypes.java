package com.galromex.enums;

public enum ElementTypes {
	actioncolumn, button, checkbox, checkboxgroup, combobox, datefield, displayfield, hidden, hiddenfield, htmleditor, image, label, numberfield, password, radiogroup, rownumberer, selectds, tagfield, tbfill, tbseparator, tbspacer, textarea, textfield, timefield, uploadfile, urlframe
}
