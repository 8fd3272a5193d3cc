INSERT IGNORE INTO sys_velvedex_cluster_config
(id, type, type_name, type_group_name, type_group, pro_key_name, pro_value, pro_type, velvedex_cluster_id, cluster_code, create_user_id, config_group, connect_type, pro_name, version, file_path, config_role, order_num, desc_str)
VALUES
(1, 'config', 'config.properties', '通用配置', 'common', 'http-server.http.port', '28080', 'int', -1, '-1', -1, '1', 'ssh', '节点端口', '1.0.0', '/etc/config.properties', 'all', 1, '节点的 HTTP 端口'),
(2, 'config', 'config.properties', '通用配置', 'common', 'discovery.uri', 'http://127.0.0.1:28080', 'string', -1, '-1', -1, '1', 'ssh', '协调节点地址', '1.0.0', '/etc/config.properties', 'all', 2, '协调节点的地址'),
(3, 'node', 'node.properties', '通用配置', 'common', 'node.environment', 'production', 'string', -1, '-1', -1, '1', 'ssh', '节点环境', '1.0.0', '/etc/node.properties', 'all', 3, '集群内各节点相同'),
(4, 'node', 'node.properties', '通用配置', 'common', 'node.data-dir', 'data', 'string', -1, '-1', -1, '1', 'ssh', '数据目录', '1.0.0', '/etc/node.properties', 'all', 4, '节点的数据目录'),
(5, 'jvm', 'jvm.config', '通用配置', 'common', 'Xmx', '-Xmx256m', 'string', -1, '-1', -1, '1', 'ssh', '最大堆内存', '1.0.0', '/etc/jvm.config', 'all', 5, 'JVM 参数'),
(6, 'jvm', 'jvm.config', '通用配置', 'common', 'UseG1GC', '-XX:+UseG1GC', 'string', -1, '-1', -1, '1', 'ssh', '垃圾回收器', '1.0.0', '/etc/jvm.config', 'all', 6, 'JVM 参数'),
(7, 'log', 'log.properties', '通用配置', 'common', 'io.velvedex', 'INFO', 'string', -1, '-1', -1, '1', 'ssh', '日志级别', '1.0.0', '/etc/log.properties', 'all', 7, '日志级别');
