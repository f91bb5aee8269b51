-- Schema of the runtime database (embedded H2, ~/.fast/runtime.mv.db).
-- Run at every start; each statement leaves an existing table as it is.

CREATE TABLE IF NOT EXISTS sessions (
  id            VARCHAR(255) PRIMARY KEY,
  tenant_id     VARCHAR(255) NOT NULL,
  project_id    VARCHAR(255),
  workspace_id  VARCHAR(255),
  engine_kind   VARCHAR(255),
  app_id        VARCHAR(255),
  title         VARCHAR(1024),
  summary       CHARACTER LARGE OBJECT,
  status        VARCHAR(64) DEFAULT 'active' NOT NULL,
  startup_mode  VARCHAR(64),
  owner_agent_id VARCHAR(255),
  run_mode      VARCHAR(64),
  model_settings_json CHARACTER LARGE OBJECT,
  created_at    TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP NOT NULL,
  updated_at    TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP NOT NULL
);

CREATE TABLE IF NOT EXISTS runs (
  id                     VARCHAR(255) PRIMARY KEY,
  session_id             VARCHAR(255) NOT NULL,
  agent_id               VARCHAR(255),
  parent_run_id          VARCHAR(255),
  goal_id                VARCHAR(255),
  step_id                VARCHAR(255),
  status                 VARCHAR(64),
  run_mode               VARCHAR(64),
  trigger_key            VARCHAR(1024),
  pending_approval_id    VARCHAR(255),
  pending_approval_json  CHARACTER LARGE OBJECT,
  pending_question_id    VARCHAR(255),
  pending_question_json  CHARACTER LARGE OBJECT,
  created_at             TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP NOT NULL,
  updated_at             TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP NOT NULL
);

CREATE INDEX IF NOT EXISTS runs_session ON runs (session_id, created_at);

CREATE TABLE IF NOT EXISTS goals (
  id                 VARCHAR(255) PRIMARY KEY,
  origin_session_id  VARCHAR(255) NOT NULL,
  team_id            VARCHAR(255) DEFAULT '' NOT NULL,
  name               VARCHAR(1024) DEFAULT '' NOT NULL,
  statement          CHARACTER LARGE OBJECT DEFAULT '' NOT NULL,
  acceptance         CHARACTER LARGE OBJECT,
  status             VARCHAR(64) NOT NULL,
  workflow_snapshot  CHARACTER LARGE OBJECT,
  budget_json        CHARACTER LARGE OBJECT,
  loop_agent_id      VARCHAR(255),
  result_summary     CHARACTER LARGE OBJECT,
  escalate_actions   VARCHAR(255) ARRAY,
  reason             CHARACTER LARGE OBJECT,
  current_step_ids   VARCHAR(255) ARRAY,
  active_run_ids     VARCHAR(255) ARRAY,
  progress_json      CHARACTER LARGE OBJECT,
  tenant_id          VARCHAR(255),
  app_id             VARCHAR(255),
  project_id         VARCHAR(255),
  control_session_id VARCHAR(255),
  confirmed_at       TIMESTAMP WITH TIME ZONE,
  created_at         TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP NOT NULL,
  updated_at         TIMESTAMP WITH TIME ZONE
);

CREATE INDEX IF NOT EXISTS goals_origin_session ON goals (origin_session_id);

CREATE TABLE IF NOT EXISTS session_events (
  session_id     VARCHAR(255) NOT NULL,
  seq            BIGINT NOT NULL,
  envelope_json  CHARACTER LARGE OBJECT NOT NULL,
  created_at     TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP NOT NULL,
  PRIMARY KEY (session_id, seq)
);

-- Meta data of a tenant and app (shard.meta.MetaEntity).

CREATE TABLE IF NOT EXISTS projects (
  id            VARCHAR(255) NOT NULL,
  tenant_id     VARCHAR(255) NOT NULL,
  app_id        VARCHAR(255) NOT NULL,
  project_type  VARCHAR(64) NOT NULL,
  display_name  VARCHAR(1024),
  status        VARCHAR(64) DEFAULT 'active' NOT NULL,
  is_default    BOOLEAN DEFAULT FALSE NOT NULL,
  settings_json CHARACTER LARGE OBJECT,
  root_path     VARCHAR(4096),
  path_hash     VARCHAR(64),
  created_at    TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP NOT NULL,
  updated_at    TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP NOT NULL,
  PRIMARY KEY (tenant_id, app_id, id)
);

CREATE TABLE IF NOT EXISTS settings (
  tenant_id      VARCHAR(255) NOT NULL,
  app_id         VARCHAR(255) NOT NULL,
  scope          VARCHAR(64) NOT NULL,
  scope_id       VARCHAR(255) NOT NULL,
  namespace      VARCHAR(255) NOT NULL,
  payload_json   CHARACTER LARGE OBJECT NOT NULL,
  schema_version INT DEFAULT 1 NOT NULL,
  source         VARCHAR(64),
  updated_at     TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP NOT NULL,
  PRIMARY KEY (tenant_id, app_id, scope, scope_id, namespace)
);

CREATE TABLE IF NOT EXISTS providers (
  id            VARCHAR(255) PRIMARY KEY,
  tenant_id     VARCHAR(255) NOT NULL,
  app_id        VARCHAR(255) NOT NULL,
  kind          VARCHAR(64) NOT NULL,
  vendor        VARCHAR(255) NOT NULL,
  name          VARCHAR(1024) NOT NULL,
  base_url      VARCHAR(4096),
  credential    VARCHAR(4096),
  enabled       BOOLEAN DEFAULT TRUE NOT NULL,
  status        VARCHAR(64),
  status_detail CHARACTER LARGE OBJECT,
  meta_json     CHARACTER LARGE OBJECT,
  models_json   CHARACTER LARGE OBJECT,
  updated_at    TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP NOT NULL
);

CREATE TABLE IF NOT EXISTS rules (
  id          VARCHAR(255) PRIMARY KEY,
  tenant_id   VARCHAR(255) NOT NULL,
  app_id      VARCHAR(255) NOT NULL,
  scope       VARCHAR(64) NOT NULL,
  project_id  VARCHAR(255),
  text        CHARACTER LARGE OBJECT NOT NULL,
  enabled     BOOLEAN DEFAULT TRUE NOT NULL,
  created_at  TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP NOT NULL
);

CREATE TABLE IF NOT EXISTS teams (
  id                    VARCHAR(255) PRIMARY KEY,
  tenant_id             VARCHAR(255) NOT NULL,
  app_id                VARCHAR(255) NOT NULL,
  name                  VARCHAR(1024) NOT NULL,
  kind                  VARCHAR(64) NOT NULL,
  status                VARCHAR(64) DEFAULT 'active' NOT NULL,
  project_id            VARCHAR(255),
  workspace_id          VARCHAR(255),
  origin_goal_id        VARCHAR(255),
  verifier_agent_id     VARCHAR(255),
  default_workflow_spec CHARACTER LARGE OBJECT,
  description           CHARACTER LARGE OBJECT,
  created_at            TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP NOT NULL
);

CREATE TABLE IF NOT EXISTS agents (
  id               VARCHAR(255) PRIMARY KEY,
  tenant_id        VARCHAR(255) NOT NULL,
  app_id           VARCHAR(255) NOT NULL,
  name             VARCHAR(1024) NOT NULL,
  status           VARCHAR(64) DEFAULT 'active' NOT NULL,
  project_id       VARCHAR(255),
  team_id          VARCHAR(255),
  team_role        VARCHAR(255),
  model            VARCHAR(255),
  task_brief       CHARACTER LARGE OBJECT,
  declaration_json CHARACTER LARGE OBJECT,
  system_prompt    CHARACTER LARGE OBJECT,
  max_turns        INT,
  team_position    INT DEFAULT 0 NOT NULL,
  created_at       TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP NOT NULL
);

CREATE TABLE IF NOT EXISTS scheduled_jobs (
  id               VARCHAR(255) PRIMARY KEY,
  tenant_id        VARCHAR(255) NOT NULL,
  app_id           VARCHAR(255) NOT NULL,
  kind             VARCHAR(64) NOT NULL,
  status           VARCHAR(64) NOT NULL,
  session_id       VARCHAR(255) DEFAULT '' NOT NULL,
  project_id       VARCHAR(255),
  cron_expr        VARCHAR(255) NOT NULL,
  timezone         VARCHAR(255) NOT NULL,
  recurring        BOOLEAN NOT NULL,
  next_fire_at     TIMESTAMP WITH TIME ZONE,
  title            VARCHAR(1024),
  prompt_text      CHARACTER LARGE OBJECT,
  target_kind      VARCHAR(64) NOT NULL,
  target_ref       VARCHAR(1024),
  target_args_json CHARACTER LARGE OBJECT,
  max_fires        INT,
  fire_count       INT DEFAULT 0 NOT NULL,
  created_at       TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP NOT NULL
);

CREATE TABLE IF NOT EXISTS scheduled_job_runs (
  id          VARCHAR(255) PRIMARY KEY,
  job_id      VARCHAR(255) NOT NULL,
  session_id  VARCHAR(255),
  status      VARCHAR(64) NOT NULL,
  started_at  TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP NOT NULL,
  finished_at TIMESTAMP WITH TIME ZONE,
  summary     CHARACTER LARGE OBJECT,
  error       CHARACTER LARGE OBJECT,
  run_id      VARCHAR(255)
);

CREATE INDEX IF NOT EXISTS scheduled_job_runs_job ON scheduled_job_runs (job_id, started_at);

-- The channel's records of a session (channel.RuntimeAgentChannel).

CREATE TABLE IF NOT EXISTS messages (
  id             VARCHAR(255) PRIMARY KEY,
  session_id     VARCHAR(255) NOT NULL,
  seq            BIGINT NOT NULL,
  run_id         VARCHAR(255),
  role           VARCHAR(64) NOT NULL,
  message_type   VARCHAR(64) DEFAULT 'text' NOT NULL,
  content        CHARACTER LARGE OBJECT,
  payload_json   CHARACTER LARGE OBJECT,
  tool_name      VARCHAR(255),
  tool_call_id   VARCHAR(255),
  status         VARCHAR(64),
  message_origin VARCHAR(64),
  created_at     TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP NOT NULL
);

CREATE INDEX IF NOT EXISTS messages_session ON messages (session_id, seq);

CREATE TABLE IF NOT EXISTS session_lines (
  session_id   VARCHAR(255) NOT NULL,
  line_no      INT NOT NULL,
  turn         INT NOT NULL,
  encoded      CHARACTER LARGE OBJECT NOT NULL,
  fields_json  CHARACTER LARGE OBJECT,
  created_at   TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP NOT NULL,
  PRIMARY KEY (session_id, line_no)
);

CREATE TABLE IF NOT EXISTS traces (
  id          BIGINT AUTO_INCREMENT PRIMARY KEY,
  kind        VARCHAR(64) NOT NULL,
  name        VARCHAR(1024) NOT NULL,
  session_id  VARCHAR(255),
  run_id      VARCHAR(255),
  detail      CHARACTER LARGE OBJECT,
  created_at  TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP NOT NULL
);
