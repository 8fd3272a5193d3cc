CREATE TABLE IF NOT EXISTS sys_user (
    id INT AUTO_INCREMENT PRIMARY KEY,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    user_name VARCHAR(64) NOT NULL UNIQUE,
    pass_word VARCHAR(128) NOT NULL
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS sys_ecs (
    id INT AUTO_INCREMENT PRIMARY KEY,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    name VARCHAR(128),
    ip VARCHAR(64),
    service_ip VARCHAR(64),
    port INT,
    user_name VARCHAR(64),
    pass_word VARCHAR(256),
    create_user_id INT
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS sys_velvedex_cluster (
    id INT AUTO_INCREMENT PRIMARY KEY,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    name VARCHAR(128),
    node_type VARCHAR(32),
    cluster_code VARCHAR(64),
    ecs_id INT,
    port INT,
    create_user_id INT,
    web_url VARCHAR(256),
    version VARCHAR(32),
    install_way VARCHAR(32),
    config_syn_state VARCHAR(8),
    installation_path VARCHAR(256)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS sys_velvedex_cluster_config (
    id INT AUTO_INCREMENT PRIMARY KEY,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    type VARCHAR(64),
    type_name VARCHAR(128),
    type_group_name VARCHAR(128),
    type_group VARCHAR(64),
    pro_key_name VARCHAR(256),
    pro_value VARCHAR(1024),
    pro_type VARCHAR(32),
    velvedex_cluster_id INT,
    cluster_code VARCHAR(64),
    create_user_id INT,
    config_group VARCHAR(64),
    connect_type VARCHAR(32),
    pro_name VARCHAR(256),
    version VARCHAR(32),
    file_path VARCHAR(256),
    config_role VARCHAR(64),
    order_num INT,
    desc_str VARCHAR(1024)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS sys_file (
    id INT AUTO_INCREMENT PRIMARY KEY,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    file_name VARCHAR(256),
    file_path VARCHAR(512),
    version VARCHAR(32),
    download_url VARCHAR(512),
    create_user_id INT,
    if_delete TINYINT(1) DEFAULT 0,
    upgrade_way INT
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS sys_version (
    id INT AUTO_INCREMENT PRIMARY KEY,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    version VARCHAR(32)
) DEFAULT CHARSET = utf8mb4;
