package com.galromex.enums;

public enum ActionTypes {
	AddLine, AddObject, AddSubTreeNode, AddTreeNode, CancelObject, CloseObject, CloseWin, CustomEvent, DesignReport, DownloadFile, ExecuteSql, ExportToXls, ImportFromXls, PopWin, PreviewReport, RegisterService, RemoveLine, RemoveObject, Reset, Save, SaveAndNew, SaveSub, SearchObject, SelectRecord, UpdateObject, UploadFile
}
