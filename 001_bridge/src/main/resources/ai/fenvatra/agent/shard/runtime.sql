-- Schema of the runtime database (embedded H2, ~/.fast/runtime.mv.db).
-- Run at every start; each statement leaves an existing table as it is.

CREATE TABLE IF NOT EXISTS sessions (
  id            VARCHAR(255) PRIMARY KEY,
  tenant_id     VARCHAR(255) NOT NULL,
  project_id    VARCHAR(255),
  workspace_id  VARCHAR(255),
  engine_kind   VARCHAR(255),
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
