-- 元数据库（systemmeta）表结构，启动时执行（spring.sql.init），已存在的表不变
-- 约定：id自增主键，createtime/updatetime，布尔标志为TINYINT(1)（读取为Boolean），
-- JSON配置及脚本为TEXT，枚举取值为枚举常量名

-- 系统配置（代码未指定表名）：configcode/configvalue，启动时由BaseController.init读取
CREATE TABLE IF NOT EXISTS tb_system_config (
  id INT AUTO_INCREMENT PRIMARY KEY,
  configcode VARCHAR(100) NOT NULL,
  configvalue VARCHAR(500) NOT NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL,
  UNIQUE KEY uk_system_config (configcode)
);

-- 应用（产品），id即prodid；tenantid为开发商租户
CREATE TABLE IF NOT EXISTS tb_isv_vendor_prod (
  id INT AUTO_INCREMENT PRIMARY KEY,
  tenantid INT NOT NULL,
  prodcode VARCHAR(100) NOT NULL,
  prodname VARCHAR(200) NULL,
  versionid INT NULL,
  version VARCHAR(50) NULL,
  versiontype INT NULL,
  publisher INT NULL,
  publishdate DATETIME NULL,
  designversionid INT NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

-- 应用版本，version='design'为设计版本
CREATE TABLE IF NOT EXISTS tb_prod_release (
  id INT AUTO_INCREMENT PRIMARY KEY,
  prodid INT NOT NULL,
  version VARCHAR(50) NOT NULL,
  versiontype INT NOT NULL DEFAULT 0,
  publisher INT NULL,
  publishdate DATETIME NULL,
  publishurl VARCHAR(500) NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

-- 租户订阅
CREATE TABLE IF NOT EXISTS tb_tenant_prod (
  id INT AUTO_INCREMENT PRIMARY KEY,
  tenantid INT NOT NULL,
  prodid INT NOT NULL,
  subscribeuser INT NULL,
  subscribetime DATETIME NULL,
  versionid INT NULL,
  version VARCHAR(50) NULL,
  versiontype INT NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL,
  UNIQUE KEY uk_tenant_prod (tenantid, prodid)
);

-- 订阅历史：optype 1订阅 2升级 3转换版本
CREATE TABLE IF NOT EXISTS tb_tenant_prod_history (
  id INT AUTO_INCREMENT PRIMARY KEY,
  subscribeid INT NOT NULL,
  versionid INT NULL,
  subscribeuser INT NULL,
  subscribetime DATETIME NULL,
  optype INT NOT NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

-- 数据源：dburl为host:port（与dbname组成连接地址）或完整的jdbc地址
CREATE TABLE IF NOT EXISTS tb_datasource (
  id INT AUTO_INCREMENT PRIMARY KEY,
  tenantid INT NOT NULL,
  prodid INT NULL,
  dsname VARCHAR(100) NOT NULL,
  dsdesc VARCHAR(200) NULL,
  dbtype VARCHAR(20) NOT NULL,
  dbname VARCHAR(100) NULL,
  dburl VARCHAR(500) NULL,
  dbusername VARCHAR(100) NULL,
  dbpassword VARCHAR(100) NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL,
  UNIQUE KEY uk_datasource (tenantid, dsname)
);

-- 菜单
CREATE TABLE IF NOT EXISTS tb_menu (
  id INT AUTO_INCREMENT PRIMARY KEY,
  tenantid INT NOT NULL,
  devicetype INT NOT NULL DEFAULT 0,
  menucode VARCHAR(100) NOT NULL,
  menuname VARCHAR(200) NULL,
  parentid INT NOT NULL DEFAULT -1,
  leaf TINYINT(1) NOT NULL DEFAULT 1,
  prodid INT NULL,
  windowid INT NULL,
  winclass VARCHAR(100) NULL,
  sortid INT NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

-- 窗口：windowtype S单对象 M多对象 N无对象；devicetype 0 PC 1 APP 2 WAP
CREATE TABLE IF NOT EXISTS tb_window (
  id INT AUTO_INCREMENT PRIMARY KEY,
  prodid INT NOT NULL,
  windowname VARCHAR(100) NOT NULL,
  windowtitle VARCHAR(200) NOT NULL,
  objid INT NULL,
  windowwidth INT NULL,
  windowheight INT NULL,
  dsname VARCHAR(100) NULL,
  autosave TINYINT(1) NOT NULL DEFAULT 0,
  devicetype INT NOT NULL DEFAULT 0,
  windowtype VARCHAR(10) NOT NULL DEFAULT 'S',
  filter TEXT NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL,
  UNIQUE KEY uk_window (prodid, windowname)
);

-- 窗口容器，parentid=-1为顶层
CREATE TABLE IF NOT EXISTS tb_window_layout (
  id INT AUTO_INCREMENT PRIMARY KEY,
  windowid INT NOT NULL,
  containername VARCHAR(100) NOT NULL,
  containerdesc VARCHAR(200) NULL,
  containertype VARCHAR(20) NOT NULL,
  layouttype VARCHAR(20) NULL,
  layoutalign VARCHAR(20) NULL,
  width DECIMAL(10,2) NULL,
  height DECIMAL(10,2) NULL,
  flex VARCHAR(20) NULL,
  orderid INT NULL,
  subobjid INT NULL,
  refwindowid INT NULL,
  leaf TINYINT(1) NOT NULL DEFAULT 1,
  parentid INT NOT NULL DEFAULT -1,
  readonly TINYINT(1) NOT NULL DEFAULT 0,
  checkbox TINYINT(1) NOT NULL DEFAULT 0,
  loaddata TINYINT(1) NOT NULL DEFAULT 1,
  pagesize INT NOT NULL DEFAULT 25,
  forcefit TINYINT(1) NOT NULL DEFAULT 1,
  showpage TINYINT(1) NOT NULL DEFAULT 1,
  gridfilter TINYINT(1) NOT NULL DEFAULT 0,
  layoutfilter TEXT NULL,
  iconcls VARCHAR(100) NULL,
  scrollevent TEXT NULL,
  datasubmitrange VARCHAR(20) NOT NULL DEFAULT 'changed',
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL,
  UNIQUE KEY uk_window_layout (windowid, containername)
);

-- 窗口元素，objelement为绑定的对象元素名
CREATE TABLE IF NOT EXISTS tb_window_element (
  id INT AUTO_INCREMENT PRIMARY KEY,
  containerid INT NOT NULL,
  type VARCHAR(20) NOT NULL,
  elementname VARCHAR(100) NOT NULL,
  elementdesc VARCHAR(200) NULL,
  title VARCHAR(200) NOT NULL,
  iconcls VARCHAR(100) NULL,
  objelement VARCHAR(100) NULL,
  `rank` INT NULL,
  tag INT NOT NULL DEFAULT 0,
  width DECIMAL(10,2) NULL,
  height DECIMAL(10,2) NULL,
  rowid INT NULL,
  columnid INT NULL,
  leftmargin INT NULL,
  rightmargin INT NULL,
  topmargin INT NULL,
  bottommargin INT NULL,
  defvalue VARCHAR(500) NULL,
  readonly TINYINT(1) NOT NULL DEFAULT 0,
  visible TEXT NULL,
  elementstatus TEXT NULL,
  searchop VARCHAR(10) NULL,
  mustsetfiltercon TINYINT(1) NOT NULL DEFAULT 0,
  searchsql TEXT NULL,
  astablevar TINYINT(1) NOT NULL DEFAULT 0,
  asdatasource TINYINT(1) NOT NULL DEFAULT 0,
  istreecolumn TINYINT(1) NOT NULL DEFAULT 0,
  displayformat VARCHAR(50) NULL,
  emptytext VARCHAR(200) NULL,
  gridfiltertype VARCHAR(10) NULL,
  verifytype VARCHAR(20) NULL,
  verifyformula VARCHAR(500) NULL,
  verifyinfo VARCHAR(200) NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL,
  UNIQUE KEY uk_window_element (containerid, elementname)
);

-- 下拉/单选/复选组元素的数据源
CREATE TABLE IF NOT EXISTS tb_window_selectfields (
  id INT AUTO_INCREMENT PRIMARY KEY,
  elementid INT NOT NULL,
  datasource TEXT NULL,
  valuefld VARCHAR(100) NULL,
  displayfld VARCHAR(100) NULL,
  writebackflds VARCHAR(500) NULL,
  prodid INT NULL,
  dsname VARCHAR(100) NULL,
  `columns` INT NULL,
  allowerrorvalue TINYINT(1) NOT NULL DEFAULT 0,
  editable TINYINT(1) NOT NULL DEFAULT 0,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

-- 弹窗选择/键入字段
CREATE TABLE IF NOT EXISTS tb_window_inputfields (
  id INT AUTO_INCREMENT PRIMARY KEY,
  elementid INT NOT NULL,
  popwindowid INT NULL,
  popkeyfield VARCHAR(100) NULL,
  filter TEXT NULL,
  writebackflds VARCHAR(500) NULL,
  keyinputsql TEXT NULL,
  allowerrorvalue TINYINT(1) NOT NULL DEFAULT 0,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

-- 文件上传元素
CREATE TABLE IF NOT EXISTS tb_window_uploadfile (
  id INT AUTO_INCREMENT PRIMARY KEY,
  elementid INT NOT NULL,
  bindkey VARCHAR(100) NULL,
  objname VARCHAR(100) NULL,
  objid VARCHAR(100) NULL,
  filetype VARCHAR(200) NULL,
  singlefile TINYINT(1) NOT NULL DEFAULT 0,
  ismobile TINYINT(1) NOT NULL DEFAULT 0,
  uploadable TINYINT(1) NOT NULL DEFAULT 1,
  savebeforeup TINYINT(1) NOT NULL DEFAULT 0,
  imgwidth DECIMAL(10,2) NULL,
  imgheight DECIMAL(10,2) NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

-- 元素的格式化查询脚本 {type, sql, params, templateid, serviceid}
CREATE TABLE IF NOT EXISTS tb_window_formatsearch (
  id INT AUTO_INCREMENT PRIMARY KEY,
  elementid INT NOT NULL,
  script TEXT NULL,
  dsname VARCHAR(100) NULL,
  availableat VARCHAR(100) NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

-- 元素动作：eventtype为EventTypes，bindevent为ActionTypes
CREATE TABLE IF NOT EXISTS tb_window_element_action (
  id INT AUTO_INCREMENT PRIMARY KEY,
  elementid INT NOT NULL,
  eventtype VARCHAR(20) NOT NULL,
  datacontainer VARCHAR(100) NULL,
  bindevent VARCHAR(50) NOT NULL,
  customevent TEXT NULL,
  writebackflds VARCHAR(500) NULL,
  serviceid INT NULL,
  messagetransid INT NULL,
  custvariables TEXT NULL,
  inputbox INT NOT NULL DEFAULT 0,
  inputvarname VARCHAR(100) NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL,
  UNIQUE KEY uk_window_element_action (elementid, eventtype)
);

-- 动作监听：scriptkind 1为服务端SQL（listenersql）
CREATE TABLE IF NOT EXISTS tb_window_element_listener (
  id INT AUTO_INCREMENT PRIMARY KEY,
  actionid INT NOT NULL,
  listentime VARCHAR(20) NOT NULL,
  scriptkind INT NOT NULL DEFAULT 0,
  jsscript TEXT NOT NULL,
  dsname VARCHAR(100) NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL,
  UNIQUE KEY uk_window_element_listener (actionid, listentime)
);

CREATE TABLE IF NOT EXISTS tb_window_element_action_save (
  id INT AUTO_INCREMENT PRIMARY KEY,
  actionid INT NOT NULL,
  checkchange TINYINT(1) NOT NULL DEFAULT 0,
  closeaftersave TINYINT(1) NOT NULL DEFAULT 0,
  savenotify TINYINT(1) NOT NULL DEFAULT 1,
  saverefresh TINYINT(1) NOT NULL DEFAULT 0,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

CREATE TABLE IF NOT EXISTS tb_window_element_action_cuobj (
  id INT AUTO_INCREMENT PRIMARY KEY,
  actionid INT NOT NULL,
  popwindowid INT NULL,
  refreshmainonclose TINYINT(1) NOT NULL DEFAULT 0,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

-- 弹窗动作，script为弹出前的判断脚本 {type, sql, params}
CREATE TABLE IF NOT EXISTS tb_window_element_action_popwin (
  id INT AUTO_INCREMENT PRIMARY KEY,
  actionid INT NOT NULL,
  popwindowid INT NULL,
  filter TEXT NULL,
  writebackflds VARCHAR(500) NULL,
  fillinflds VARCHAR(500) NULL,
  importdatacon VARCHAR(100) NULL,
  ukfields VARCHAR(200) NULL,
  multiselect TINYINT(1) NOT NULL DEFAULT 0,
  objtransid INT NULL,
  refreshmainonclose TINYINT(1) NOT NULL DEFAULT 0,
  script TEXT NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL,
  UNIQUE KEY uk_window_element_action_popwin (actionid, popwindowid)
);

-- 执行SQL动作，customevent为SQL脚本数组 [{sql, params, resultcode, resultmessage, errmessage}]
CREATE TABLE IF NOT EXISTS tb_window_element_action_exesql (
  id INT AUTO_INCREMENT PRIMARY KEY,
  actionid INT NOT NULL,
  itemid INT NOT NULL DEFAULT 1,
  customevent TEXT NULL,
  writebackflds VARCHAR(500) NULL,
  inputbox INT NOT NULL DEFAULT 0,
  inputtipinfo VARCHAR(200) NULL,
  inputvarname VARCHAR(100) NULL,
  importdatacon VARCHAR(100) NULL,
  ukfields VARCHAR(200) NULL,
  multiselect TINYINT(1) NOT NULL DEFAULT 0,
  refreshdatacon VARCHAR(200) NULL,
  opaftersave TINYINT(1) NOT NULL DEFAULT 0,
  successinfo VARCHAR(200) NULL,
  closeaftersuccess TINYINT(1) NOT NULL DEFAULT 0,
  dsname VARCHAR(100) NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL,
  UNIQUE KEY uk_window_element_action_exesql (actionid, itemid)
);

CREATE TABLE IF NOT EXISTS tb_window_element_action_js (
  id INT AUTO_INCREMENT PRIMARY KEY,
  actionid INT NOT NULL,
  customevent TEXT NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

CREATE TABLE IF NOT EXISTS tb_window_element_action_import (
  id INT AUTO_INCREMENT PRIMARY KEY,
  actionid INT NOT NULL,
  importdatacon VARCHAR(100) NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

-- 调用注册服务的动作，script为ExecuteSql方式的 {sql, params}
CREATE TABLE IF NOT EXISTS tb_window_element_action_service (
  id INT AUTO_INCREMENT PRIMARY KEY,
  actionid INT NOT NULL,
  itemid INT NOT NULL DEFAULT 1,
  prodid INT NULL,
  serviceid INT NULL,
  actiontype VARCHAR(50) NULL,
  inputbox INT NOT NULL DEFAULT 0,
  inputtipinfo VARCHAR(200) NULL,
  inputvarname VARCHAR(100) NULL,
  transparams TINYINT(1) NOT NULL DEFAULT 0,
  batchtrans TINYINT(1) NOT NULL DEFAULT 0,
  messagetransid INT NULL,
  checkvalue TINYINT(1) NOT NULL DEFAULT 0,
  closeaftersuccess TINYINT(1) NOT NULL DEFAULT 0,
  resetaftersuccess TINYINT(1) NOT NULL DEFAULT 0,
  successnotify TINYINT(1) NOT NULL DEFAULT 1,
  custvariables TEXT NULL,
  importdatacon VARCHAR(100) NULL,
  ukfields VARCHAR(200) NULL,
  writebackflds VARCHAR(500) NULL,
  script TEXT NULL,
  dsname VARCHAR(100) NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL,
  UNIQUE KEY uk_window_element_action_service (actionid, serviceid)
);

CREATE TABLE IF NOT EXISTS tb_window_element_action_updownload (
  id INT AUTO_INCREMENT PRIMARY KEY,
  actionid INT NOT NULL,
  bindkey VARCHAR(100) NULL,
  filetype VARCHAR(200) NULL,
  objid VARCHAR(100) NULL,
  objname VARCHAR(100) NULL,
  ismobile TINYINT(1) NOT NULL DEFAULT 0,
  savebeforeup TINYINT(1) NOT NULL DEFAULT 0,
  singlefile TINYINT(1) NOT NULL DEFAULT 0,
  uploadable TINYINT(1) NOT NULL DEFAULT 1,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

-- 查询动作（代码未指定表名）
CREATE TABLE IF NOT EXISTS tb_window_element_action_search (
  id INT AUTO_INCREMENT PRIMARY KEY,
  actionid INT NOT NULL,
  mustsetfiltercon TINYINT(1) NOT NULL DEFAULT 0,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

-- 服务动作提交时排除的元素（代码未指定表名）
CREATE TABLE IF NOT EXISTS tb_window_element_action_service_exclude (
  id INT AUTO_INCREMENT PRIMARY KEY,
  actionserviceid INT NOT NULL,
  elementname VARCHAR(100) NOT NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

-- 业务对象：objtype为ObjTypes，sourcetype为ObjSourceTypes
CREATE TABLE IF NOT EXISTS tb_object (
  id INT AUTO_INCREMENT PRIMARY KEY,
  prodid INT NOT NULL,
  objname VARCHAR(100) NOT NULL,
  objdesc VARCHAR(200) NULL,
  objauth VARCHAR(20) NULL,
  objtype VARCHAR(20) NOT NULL DEFAULT 'none',
  sourcetype VARCHAR(20) NOT NULL DEFAULT 'DEFAULT',
  issystemobj TINYINT(1) NOT NULL DEFAULT 0,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL,
  UNIQUE KEY uk_object (prodid, objname)
);

-- 子对象：datasource为数据源JSON {type, sql, params, ...}，filter为与主对象的关联参数
CREATE TABLE IF NOT EXISTS tb_object_sub (
  id INT AUTO_INCREMENT PRIMARY KEY,
  objid INT NOT NULL,
  subobjname VARCHAR(100) NOT NULL,
  subobjdesc VARCHAR(200) NULL,
  tableid INT NULL,
  tablen VARCHAR(100) NULL,
  datasource TEXT NULL,
  filter TEXT NULL,
  ismaster TINYINT(1) NOT NULL DEFAULT 0,
  modelkey VARCHAR(100) NULL,
  parentfield VARCHAR(100) NULL,
  rootparentvalue VARCHAR(100) NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL,
  UNIQUE KEY uk_object_sub (objid, subobjname)
);

-- 对象元素：defvalue可为$now/$guid/$uuid/$autoid/@会话变量/!主对象字段/常量，ascreate为弹窗选择列表中默认创建
CREATE TABLE IF NOT EXISTS tb_object_element (
  id INT AUTO_INCREMENT PRIMARY KEY,
  subobjid INT NOT NULL,
  elementname VARCHAR(100) NOT NULL,
  elementdesc VARCHAR(200) NOT NULL,
  fieldname VARCHAR(100) NULL,
  fieldtype VARCHAR(20) NULL,
  orderid INT NULL,
  defvalue VARCHAR(500) NULL,
  issubmit TINYINT(1) NOT NULL DEFAULT 1,
  builtin TINYINT(1) NOT NULL DEFAULT 0,
  submitformat VARCHAR(100) NULL,
  rtable TEXT NULL,
  tabalias VARCHAR(50) NULL,
  xlsheadtitle VARCHAR(200) NULL,
  asfilter TINYINT(1) NOT NULL DEFAULT 0,
  ascreate TINYINT(1) NOT NULL DEFAULT 1,
  rtobjid INT NULL,
  filter TEXT NULL,
  writebackflds VARCHAR(500) NULL,
  defaultsort VARCHAR(10) NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL,
  UNIQUE KEY uk_object_element (subobjid, elementname)
);

-- 对象监听：actiontype为AddObject/UpdateObject/RemoveObject，listentime为before/after，
-- executerow为按行执行，verifysql为SQL脚本数组，serviceid为调用的注册服务
CREATE TABLE IF NOT EXISTS tb_object_listener (
  id INT AUTO_INCREMENT PRIMARY KEY,
  subobjid INT NOT NULL,
  actiontype VARCHAR(50) NOT NULL,
  listentime VARCHAR(20) NOT NULL,
  executerow TINYINT(1) NOT NULL DEFAULT 0,
  verifysql TEXT NOT NULL,
  serviceid INT NULL,
  isasynchronize TINYINT(1) NOT NULL DEFAULT 0,
  messagetransid INT NULL,
  dsname VARCHAR(100) NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

-- 表定义：tabtype为TableTypes，slaveset含@DBVAR，segmentset含@TABLEVAR
CREATE TABLE IF NOT EXISTS tb_table (
  id INT AUTO_INCREMENT PRIMARY KEY,
  prodid INT NOT NULL,
  tablen VARCHAR(100) NOT NULL,
  tabtype VARCHAR(20) NOT NULL DEFAULT 'none',
  tabledesc VARCHAR(200) NULL,
  treetab TINYINT(1) NOT NULL DEFAULT 0,
  keystrategy VARCHAR(50) NULL,
  issystemtab TINYINT NULL,
  indexs VARCHAR(500) NULL,
  code VARCHAR(50) NULL,
  slaveset VARCHAR(200) NULL,
  segmentset VARCHAR(200) NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL,
  UNIQUE KEY uk_table (prodid, tablen)
);

-- 表字段：fieldtype为DataTypes，ispk为主键顺序，updatedb为是否写入数据库
CREATE TABLE IF NOT EXISTS tb_table_field (
  id INT AUTO_INCREMENT PRIMARY KEY,
  tableid INT NOT NULL,
  fieldname VARCHAR(100) NOT NULL,
  fielddesc VARCHAR(200) NULL,
  fieldtype VARCHAR(20) NULL,
  fieldlength INT NULL,
  fieldprecision INT NULL,
  ispk INT NOT NULL DEFAULT 0,
  isnullable TINYINT(1) NOT NULL DEFAULT 1,
  defvalue VARCHAR(500) NULL,
  orderid INT NULL,
  builtin TINYINT(1) NOT NULL DEFAULT 0,
  updatedb TINYINT(1) NOT NULL DEFAULT 1,
  defaultsort VARCHAR(10) NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL,
  UNIQUE KEY uk_table_field (tableid, fieldname)
);

CREATE TABLE IF NOT EXISTS tb_table_index (
  id INT AUTO_INCREMENT PRIMARY KEY,
  tableid INT NOT NULL,
  indexname VARCHAR(100) NOT NULL,
  `columns` VARCHAR(500) NULL,
  isunique TINYINT(1) NOT NULL DEFAULT 0,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

-- 服务地址
CREATE TABLE IF NOT EXISTS tb_service_addr (
  id INT AUTO_INCREMENT PRIMARY KEY,
  prodid INT NULL,
  addrrname VARCHAR(100) NOT NULL,
  requesturl VARCHAR(500) NOT NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

-- 注册服务：requestmethod为GET/POST/OPENURL，urlparams {url, params}，headers {params}
CREATE TABLE IF NOT EXISTS tb_service (
  id INT AUTO_INCREMENT PRIMARY KEY,
  addrid INT NOT NULL,
  servicename VARCHAR(100) NOT NULL,
  servicedesc VARCHAR(200) NOT NULL,
  templateid INT NULL,
  servicetype INT NULL,
  requestmethod VARCHAR(10) NOT NULL DEFAULT 'POST',
  urlparams TEXT NULL,
  headers TEXT NULL,
  dbtype VARCHAR(20) NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

-- 报文模板
CREATE TABLE IF NOT EXISTS tb_message_template (
  id INT AUTO_INCREMENT PRIMARY KEY,
  tenantid INT NULL,
  prodid INT NULL,
  templatename VARCHAR(200) NOT NULL,
  templatedesc VARCHAR(200) NULL,
  paramtype INT NULL,
  paramformat VARCHAR(20) NULL,
  tempcontent MEDIUMTEXT NULL,
  resultnode VARCHAR(200) NULL,
  resultcode VARCHAR(200) NULL,
  resultmessage VARCHAR(200) NULL,
  resultdata VARCHAR(200) NULL,
  requesttemplateid INT NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

-- 报文模板明细：每个参数路径一行
CREATE TABLE IF NOT EXISTS tb_message_template_detail (
  id INT AUTO_INCREMENT PRIMARY KEY,
  templateid INT NOT NULL,
  paramlevel INT NULL,
  parampath VARCHAR(500) NOT NULL,
  paramname VARCHAR(200) NULL,
  paramdesc VARCHAR(200) NULL,
  paramdatatype VARCHAR(20) NULL,
  samplevalue TEXT NULL,
  usesamplevalue TINYINT(1) NULL,
  nullable TINYINT(1) NOT NULL DEFAULT 1,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

-- 报文转换
CREATE TABLE IF NOT EXISTS tb_message_template_trans (
  id INT AUTO_INCREMENT PRIMARY KEY,
  tenantid INT NULL,
  transname VARCHAR(200) NULL,
  transdesc VARCHAR(200) NULL,
  srctemplateid INT NOT NULL,
  desttemplateid INT NOT NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

CREATE TABLE IF NOT EXISTS tb_message_template_trans_detail (
  id INT AUTO_INCREMENT PRIMARY KEY,
  messagetransid INT NOT NULL,
  srcparamid INT NULL,
  destparamid INT NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

-- 对象转换模板（代码未指定表名）：弹窗选择记录时按模板把源子对象元素写入目标子对象元素
CREATE TABLE IF NOT EXISTS tb_object_trans_template (
  id INT AUTO_INCREMENT PRIMARY KEY,
  srcobjid INT NULL,
  destobjid INT NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

CREATE TABLE IF NOT EXISTS tb_object_trans_template_detail (
  id INT AUTO_INCREMENT PRIMARY KEY,
  templateid INT NOT NULL,
  srcsubobjid INT NULL,
  destsubobjid INT NULL,
  srcelementname VARCHAR(100) NULL,
  destelementname VARCHAR(100) NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

-- 窗口向导：windowtype S主窗口 L列表窗口 M两者
CREATE TABLE IF NOT EXISTS tb_guide_window (
  id INT AUTO_INCREMENT PRIMARY KEY,
  prodid INT NOT NULL,
  windowname VARCHAR(100) NOT NULL,
  windowtitle VARCHAR(200) NOT NULL,
  objid INT NOT NULL,
  windowwidth INT NULL,
  windowheight INT NULL,
  windowtype VARCHAR(10) NOT NULL DEFAULT 'M',
  dsname VARCHAR(100) NULL,
  menuid INT NULL,
  menuorderid INT NULL,
  isreadonly TINYINT(1) NOT NULL DEFAULT 0,
  issearch TINYINT(1) NOT NULL DEFAULT 1,
  isadd TINYINT(1) NOT NULL DEFAULT 1,
  isdelete TINYINT(1) NOT NULL DEFAULT 1,
  autosave TINYINT(1) NOT NULL DEFAULT 0,
  colsonrow INT NOT NULL DEFAULT 2,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

CREATE TABLE IF NOT EXISTS tb_guide_object_sub (
  id INT AUTO_INCREMENT PRIMARY KEY,
  guidewinid INT NOT NULL,
  orderid INT NULL,
  subobjid INT NOT NULL,
  subobjname VARCHAR(100) NOT NULL,
  subobjdesc VARCHAR(200) NOT NULL,
  ismaster TINYINT(1) NOT NULL DEFAULT 0,
  containertype VARCHAR(20) NOT NULL,
  width DECIMAL(10,2) NULL,
  height DECIMAL(10,2) NULL,
  flex VARCHAR(20) NULL,
  selected TINYINT(1) NOT NULL DEFAULT 1,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);

CREATE TABLE IF NOT EXISTS tb_guide_object_element (
  id INT AUTO_INCREMENT PRIMARY KEY,
  guidesubobjid INT NOT NULL,
  orderid INT NULL,
  elementname VARCHAR(100) NOT NULL,
  elementdesc VARCHAR(200) NULL,
  type VARCHAR(20) NOT NULL,
  asfilter TINYINT(1) NOT NULL DEFAULT 0,
  rtable TEXT NULL,
  rtobjid INT NULL,
  filter TEXT NULL,
  writebackflds VARCHAR(500) NULL,
  selected TINYINT(1) NOT NULL DEFAULT 1,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL
);
