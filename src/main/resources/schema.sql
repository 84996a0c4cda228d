-- 元数据库（systemmeta）表结构，启动时执行（spring.sql.init），已存在的表不变
-- 约定：id自增主键，createtime/updatetime，布尔标志为TINYINT(1)

-- 系统配置（代码未指定表名）：configcode/configvalue，启动时由BaseController.init读取
CREATE TABLE IF NOT EXISTS tb_system_config (
  id INT AUTO_INCREMENT PRIMARY KEY,
  configcode VARCHAR(100) NOT NULL,
  configvalue VARCHAR(500) NOT NULL,
  createtime DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updatetime DATETIME NULL,
  UNIQUE KEY uk_system_config (configcode)
);
