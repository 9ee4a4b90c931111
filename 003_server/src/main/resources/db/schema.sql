-- Schema of the qknow profile. The main database is qknow_main; the databases qknow_research,
-- qknow_dusdal and qknow_1900_2012 hold views onto its tables.
-- Load with: mariadb -u root < 003_server/src/main/resources/db/schema.sql

CREATE DATABASE IF NOT EXISTS qknow_main CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS qknow_research CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS qknow_dusdal CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS qknow_1900_2012 CHARACTER SET utf8mb4;

USE qknow_main;

-- DataCollector

CREATE TABLE IF NOT EXISTS dc_user (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL UNIQUE,
  team VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS dc_context (
  id INT AUTO_INCREMENT PRIMARY KEY,
  original_type VARCHAR(64) NOT NULL,
  original_id INT NOT NULL,
  title VARCHAR(1000) NOT NULL,
  priority INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS dc_question_type (
  id INT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(1000) NOT NULL,
  question_template_class VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS dc_question_type_group (
  id INT AUTO_INCREMENT PRIMARY KEY,
  type_id INT NOT NULL,
  name VARCHAR(255) NOT NULL,
  UNIQUE (type_id, name),
  FOREIGN KEY (type_id) REFERENCES dc_question_type (id)
);

CREATE TABLE IF NOT EXISTS dc_question_type_field (
  id INT AUTO_INCREMENT PRIMARY KEY,
  group_id INT NOT NULL,
  name VARCHAR(255) NOT NULL,
  title VARCHAR(1000),
  UNIQUE (group_id, name),
  FOREIGN KEY (group_id) REFERENCES dc_question_type_group (id)
);

CREATE TABLE IF NOT EXISTS dc_question (
  id INT AUTO_INCREMENT PRIMARY KEY,
  context_id INT NOT NULL,
  question_type_id INT NOT NULL,
  original_type VARCHAR(64),
  original_id INT,
  second_type VARCHAR(64),
  second_id INT,
  priority INT NOT NULL DEFAULT 0,
  FOREIGN KEY (context_id) REFERENCES dc_context (id),
  FOREIGN KEY (question_type_id) REFERENCES dc_question_type (id)
);

CREATE TABLE IF NOT EXISTS dc_answer (
  id INT AUTO_INCREMENT PRIMARY KEY,
  question_id INT NOT NULL,
  user_id INT NOT NULL,
  type_group_id INT NOT NULL,
  creation_date DATETIME NOT NULL,
  FOREIGN KEY (question_id) REFERENCES dc_question (id),
  FOREIGN KEY (user_id) REFERENCES dc_user (id)
);

-- type names the table that value (an id) points at; NULL for plain values
CREATE TABLE IF NOT EXISTS dc_answer_value (
  id INT AUTO_INCREMENT PRIMARY KEY,
  answer_id INT NOT NULL,
  field_id INT NOT NULL,
  value TEXT,
  type VARCHAR(64),
  FOREIGN KEY (answer_id) REFERENCES dc_answer (id) ON DELETE CASCADE,
  FOREIGN KEY (field_id) REFERENCES dc_question_type_field (id)
);

CREATE TABLE IF NOT EXISTS dc_answer_processor (
  id INT AUTO_INCREMENT PRIMARY KEY,
  className VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS dc_answer_processor_run (
  id INT AUTO_INCREMENT PRIMARY KEY,
  processor INT NOT NULL,
  question INT,
  answer INT,
  start DATETIME,
  finish DATETIME,
  success BOOLEAN NOT NULL DEFAULT FALSE,
  exception TEXT,
  FOREIGN KEY (processor) REFERENCES dc_answer_processor (id)
);

CREATE TABLE IF NOT EXISTS dc_answer_processor_audit (
  id INT AUTO_INCREMENT PRIMARY KEY,
  question_id INT,
  user_id INT,
  answer_id INT,
  processor_id INT,
  run_id INT,
  `action` VARCHAR(16),
  `table` VARCHAR(255),
  `row` BIGINT,
  `sql` TEXT,
  `args` TEXT
);

-- Organisations

CREATE TABLE IF NOT EXISTS orgform (
  id INT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL,
  title_ger VARCHAR(255),
  color VARCHAR(32),
  inactive BOOLEAN NOT NULL DEFAULT FALSE,
  position INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS orglegal (
  id INT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL,
  inactive BOOLEAN NOT NULL DEFAULT FALSE,
  position INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS org (
  id INT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL,
  full_name_ger VARCHAR(1000),
  temporary BOOLEAN NOT NULL DEFAULT FALSE,
  orgform INT,
  creation_date DATETIME
);

CREATE TABLE IF NOT EXISTS orglbl (
  id INT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(1000) NOT NULL,
  creation_date DATETIME
);

CREATE TABLE IF NOT EXISTS orglbl_org_relation (
  id INT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS orglbl_org (
  org INT NOT NULL,
  orglbl INT NOT NULL,
  orglbl_org_relation INT,
  changedate DATETIME,
  PRIMARY KEY (org, orglbl)
);

CREATE TABLE IF NOT EXISTS org_relationtype (
  id INT AUTO_INCREMENT PRIMARY KEY,
  code VARCHAR(255) NOT NULL,
  title VARCHAR(255) NOT NULL,
  title_long VARCHAR(1000),
  example VARCHAR(1000),
  reltype VARCHAR(64),
  position INT NOT NULL DEFAULT 0,
  autosave BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS org_relation (
  id INT AUTO_INCREMENT PRIMARY KEY,
  org_from INT NOT NULL,
  org_to INT NOT NULL,
  relationtype INT
);

-- Articles and the places of their organisations (graph source QKnowLegacyGraphEventSource)

CREATE TABLE IF NOT EXISTS country (
  id INT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS city (
  id INT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL,
  east BOOLEAN,
  ctry INT
);

CREATE TABLE IF NOT EXISTS subject (
  id INT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS journal (
  id INT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(1000),
  subject INT
);

CREATE TABLE IF NOT EXISTS article (
  id INT AUTO_INCREMENT PRIMARY KEY,
  ut VARCHAR(32),
  title VARCHAR(1000),
  year INT
);

CREATE TABLE IF NOT EXISTS article_issue (
  art INT NOT NULL,
  jour INT NOT NULL
);

CREATE TABLE IF NOT EXISTS article_city (
  art INT NOT NULL,
  orglbl INT NOT NULL,
  city INT
);

CREATE TABLE IF NOT EXISTS perspective_org (
  perspective INT NOT NULL,
  org INT NOT NULL,
  x FLOAT,
  y FLOAT,
  PRIMARY KEY (perspective, org)
);

-- Views that the other databases offer onto qknow_main

CREATE OR REPLACE VIEW qknow_research.org_relation AS SELECT * FROM qknow_main.org_relation;
CREATE OR REPLACE VIEW qknow_dusdal.org_relation AS SELECT * FROM qknow_main.org_relation;
CREATE OR REPLACE VIEW qknow_dusdal.org_relationtype AS SELECT * FROM qknow_main.org_relationtype;
CREATE OR REPLACE VIEW qknow_1900_2012.article AS SELECT * FROM qknow_main.article;
