/*
 * Translates one client command into a MetaEntity command for the entity picked by the command's
 * tenant and app ids, and writes the answer through the JsonEvents writer. The helpers layer on
 * each other: ask sends the command and turns an entity Left or a failed future into an error
 * result, reply and job build on ask, status handles commands answered with a StatusResult, and
 * fireNow goes through JobScheduler. Each helper recovers its failures into an error result, so
 * the returned Future completes once a result is written. Commands that are not registry commands
 * get an error without any entity being asked.
 */
package ai.fenvatra.agent.bridge.meta

import ai.fenvatra.agent.bridge.{BridgeReply, JsonEvents}
import ai.fenvatra.agent.channel.ClientCommand
import ai.fenvatra.agent.channel.AgentAttachProtocol.Command
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.shard.meta.{AgentListItem, MetaEntity, ScheduledJobItem, ScheduledJobRunItem, TeamItem, TeamListItem}
import ai.fenvatra.agent.shard.meta.MetaEntity.Cmd
import ai.fenvatra.agent.workload.JobScheduler
import io.circe.Json
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem, Scheduler}
import org.apache.pekko.util.Timeout

import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}

/**
 * The registry commands of rules, scheduled jobs, teams and agents: each is sent to the Meta
 * entity of its tenant and app, and its result is written as a `command_result` named after the
 * command, with the rows in the slot of their kind. Scheduled-job changes are also pushed live to
 * the job's session; a job fired now (FireNowScheduledJob, or created with `fireImmediately`)
 * answers with its run row once its prompt became a run.
 */
def runMeta(c: ClientCommand)(using
    system: ActorSystem[?],
    writer: JsonEvents,
    dispatchers: RuntimeDispatchers
): Future[Unit] =
  // Every callback runs on the bridge command dispatcher through BridgeReply.wrapping, and every
  // ask below gives up after 15 seconds, which surfaces as an error result.
  given ExecutionContext = BridgeReply.wrapping(dispatchers.bridge.commands)
  given Timeout = Timeout(15.seconds)
  given Scheduler = system.scheduler
  // The class name of a command is its name on the wire.
  val name = c.getClass.getSimpleName

  // Puts the rows in the one optional field of the command_result that matches the slot, always
  // with status accepted; for example, a ListTeams answer of two teams goes out as message "2
  // teams" with the array in teams.
  def result(message: String, slot: MetaSlot, json: Json): Unit =
    slot match
      case MetaSlot.Rules            => writer.commandResult(name, message, "accepted", rules = Some(json))
      case MetaSlot.ScheduledJobs    => writer.commandResult(name, message, "accepted", scheduledJobs = Some(json))
      case MetaSlot.ScheduledJobRuns => writer.commandResult(name, message, "accepted", scheduledJobRuns = Some(json))
      case MetaSlot.Teams            => writer.commandResult(name, message, "accepted", teams = Some(json))
      case MetaSlot.Team             => writer.commandResult(name, message, "accepted", team = Some(json))
      case MetaSlot.Agents           => writer.commandResult(name, message, "accepted", agents = Some(json))
      case MetaSlot.Agent            => writer.commandResult(name, message, "accepted", agent = Some(json))

  // An entity Left is written as an error carrying its text; a Right is handed to ok. The recover
  // sits after flatMap, so a timed-out ask and an exception thrown inside ok both end as an error
  // result with the exception message, and the returned Future still succeeds.
  def ask[A](tenantId: Option[String], appId: Option[String])(cmd: ActorRef[Either[String, A]] => MetaEntity.Cmd)(
      ok: A => Future[Unit]): Future[Unit] =
    metaRef(tenantId, appId, system).ask[Either[String, A]](cmd).flatMap {
      case Left(err) => Future.successful(writer.commandResult(name, err, "error"))
      case Right(a)  => ok(a)
    }.recover { case e => writer.commandResult(name, e.getMessage, "error") }

  // For answers that become a single result: ok names the message, slot and rows, so a list of
  // three rules becomes "3 rules" in the rules slot.
  def reply[A](tenantId: Option[String], appId: Option[String])(cmd: ActorRef[Either[String, A]] => MetaEntity.Cmd)(
      ok: A => (String, MetaSlot, Json)): Future[Unit] =
    ask(tenantId, appId)(cmd) { a =>
      val (message, slot, json) = ok(a)
      Future.successful(result(message, slot, json))
    }

  // For commands whose answer is a StatusResult rather than rows: the detail becomes the message,
  // the ok flag picks accepted or error, and no slot is filled.
  def status(tenantId: Option[String], appId: Option[String])(cmd: ActorRef[MetaEntity.StatusResult] => MetaEntity.Cmd): Future[Unit] =
    metaRef(tenantId, appId, system).ask[MetaEntity.StatusResult](cmd).map { r =>
      writer.commandResult(name, r.detail, if r.ok then "accepted" else "error")
    }.recover { case e => writer.commandResult(name, e.getMessage, "error") }

  // A changed job is written, then pushed to its session; a failed push is logged, not reported. `fire` fires it after.
  def job(tenantId: Option[String], appId: Option[String], verb: String, fire: Boolean = false)(cmd: ActorRef[Either[String, ScheduledJobItem]] => MetaEntity.Cmd) =
    // The job row is written before the push, so the client sees the change even when the push
    // fails; because the push failure is recovered first, fire still happens after a failed push.
    // With fire, the client gets two command_results under the same name: the job row, then the
    // run row.
    ask(tenantId, appId)(cmd) { j =>
      result(s"$verb ${j.id}", MetaSlot.ScheduledJobs, Json.arr(scheduledJobJson(j)))
      notifyScheduledJobLive(metaRef(tenantId, appId, system), j.id, j.status)
        .recover { case e => log.error("task_updated push failed id={}: {}", j.id, e.getMessage) }
        .flatMap(_ => if fire then fireNow(tenantId, appId, j.id) else Future.unit)
    }

  // The job fires now; its run row is written once its prompt became a run in its session.
  def fireNow(tenantId: Option[String], appId: Option[String], id: String): Future[Unit] =
    // A Left from the scheduler is written as an error; a Right yields the run row, with an empty
    // run id in the message when the run has none, as in "fired j1: run ".
    JobScheduler.fireNow(system, metaRef(tenantId, appId, system), id).map {
      case Left(err) => writer.commandResult(name, err, "error")
      case Right(run) => result(s"fired $id: run ${run.runId.getOrElse("")}", MetaSlot.ScheduledJobRuns, Json.arr(scheduledJobRunJson(run)))
    }.recover { case e => writer.commandResult(name, e.getMessage, "error") }

  c match
    // Each case maps the wire command onto its MetaEntity counterpart; t and a are the tenant and
    // app ids that pick the entity.
    case Command.ListRules(scope, projectId, t, a) =>
      reply[Vector[MetaEntity.RuleItem]](t, a)(Cmd.ListRules(scope, projectId, _))(rs => (s"${rs.size} rules", MetaSlot.Rules, Json.fromValues(rs.map(ruleItemJson))))
    case Command.AddRule(scope, text, projectId, t, a) =>
      reply[MetaEntity.RuleItem](t, a)(Cmd.AddRule(scope, projectId, text, _))(r => (s"added ${r.id}", MetaSlot.Rules, Json.arr(ruleItemJson(r))))
    case Command.RemoveRule(id, t, a)               => status(t, a)(Cmd.RemoveRule(id, _))
    case Command.SetRuleEnabled(id, enabled, t, a)  => status(t, a)(Cmd.SetRuleEnabled(id, enabled, _))
    case Command.ListScheduledJobs(kind, sid, pid, st, t, a) =>
      reply[Vector[ScheduledJobItem]](t, a)(Cmd.ListScheduledJobs(kind, sid, pid, st, _))(js =>
        (s"${js.size} jobs", MetaSlot.ScheduledJobs, Json.fromValues(js.map(scheduledJobJson))))
    case j: Command.CreateScheduledJob =>
      // An empty session or project id is sent as None, the same as an omitted one.
      val spec = MetaEntity.ScheduledJobSpec(j.kind, j.cronExpr, j.timezone, j.recurring, j.targetKind, j.targetRef, j.promptText,
        j.targetArgsJson, j.maxFires, j.title, j.sessionId.filter(_.nonEmpty), j.projectId.filter(_.nonEmpty))
      job(j.tenantId, j.appId, "created", fire = j.fireImmediately)(Cmd.CreateScheduledJob(spec, _))
    // Pause, resume and cancel share one entity command that sets a status string, with resume
    // setting "active"; each answers with the updated job row and a live push.
    case Command.PauseScheduledJob(id, t, a)  => job(t, a, "paused")(Cmd.SetScheduledJobStatus(id, "paused", _))
    case Command.ResumeScheduledJob(id, t, a) => job(t, a, "resumed")(Cmd.SetScheduledJobStatus(id, "active", _))
    case Command.CancelScheduledJob(id, t, a) => job(t, a, "cancelled")(Cmd.SetScheduledJobStatus(id, "cancelled", _))
    // Answers with the run row only; no job row is written and no push is sent.
    case Command.FireNowScheduledJob(id, t, a) => fireNow(t, a, id)
    case Command.UpdateScheduledJobCron(id, cron, tz, t, a) => job(t, a, "updated")(Cmd.UpdateScheduledJobCron(id, cron, tz, _))
    case Command.ListScheduledJobRuns(id, t, a) =>
      reply[Vector[ScheduledJobRunItem]](t, a)(Cmd.ListScheduledJobRuns(id, _))(rs =>
        (s"${rs.size} runs", MetaSlot.ScheduledJobRuns, Json.fromValues(rs.map(scheduledJobRunJson))))
    case Command.ListTeams(projectId, st, t, a) =>
      reply[Seq[TeamListItem]](t, a)(Cmd.ListTeams(projectId, st, _))(ts => (s"${ts.size} teams", MetaSlot.Teams, Json.fromValues(ts.map(teamListJson))))
    case Command.GetTeam(id, t, a) => reply[TeamItem](t, a)(Cmd.GetTeam(id, _))(tm => (tm.name, MetaSlot.Team, teamItemJson(tm)))
    case Command.CreateTeam(teamName, pid, desc, wid, members, t, a) =>
      reply[TeamItem](t, a)(Cmd.CreateTeam(teamName, pid, desc, wid, toMemberPlans(members), _))(tm => (s"created ${tm.id}", MetaSlot.Team, teamItemJson(tm)))
    case Command.UpdateTeam(id, teamName, desc, members, t, a) =>
      reply[TeamItem](t, a)(Cmd.UpdateTeam(id, teamName, desc, members.map(toMemberPlans), _))(tm => (s"updated ${tm.id}", MetaSlot.Team, teamItemJson(tm)))
    // Archiving a team is a status change answered with the team row, whereas deletion below goes
    // through status and reports no row.
    case Command.ArchiveTeam(id, t, a)   => reply[TeamItem](t, a)(Cmd.SetTeamStatus(id, "archived", _))(tm => (s"archived ${tm.id}", MetaSlot.Team, teamItemJson(tm)))
    case Command.UnarchiveTeam(id, t, a) => reply[TeamItem](t, a)(Cmd.SetTeamStatus(id, "active", _))(tm => (s"unarchived ${tm.id}", MetaSlot.Team, teamItemJson(tm)))
    case Command.DeleteTeam(id, t, a)    => status(t, a)(Cmd.DeleteTeam(id, _))
    case Command.SaveAsTeam(src, teamName, t, a) =>
      reply[TeamItem](t, a)(Cmd.SaveAsTeam(src, teamName, _))(tm => (s"saved as ${tm.id}", MetaSlot.Team, teamItemJson(tm)))
    case Command.PromoteTeam(id, teamName, t, a) =>
      reply[TeamItem](t, a)(Cmd.PromoteTeam(id, teamName, _))(tm => (s"promoted ${tm.id}", MetaSlot.Team, teamItemJson(tm)))
    case Command.ListAgents(teamId, t, a, archived) =>
      reply[Vector[AgentListItem]](t, a)(Cmd.ListAgents(teamId, archived, _))(as => (s"${as.size} agents", MetaSlot.Agents, Json.fromValues(as.map(agentListJson))))
    case Command.GetAgent(id, t, a) => reply[AgentListItem](t, a)(Cmd.GetAgent(id, _))(ag => (ag.name, MetaSlot.Agent, agentListJson(ag)))
    case Command.CreateAgent(agentName, pid, model, role, teamId, brief, t, a) =>
      reply[AgentListItem](t, a)(Cmd.CreateAgent(agentName, pid, model, role, teamId, brief, _))(ag => (s"created ${ag.id}", MetaSlot.Agent, agentListJson(ag)))
    case u: Command.UpdateAgent =>
      reply[AgentListItem](u.tenantId, u.appId)(Cmd.UpdateAgent(u.agentId, u.name, u.model, u.teamRole, u.teamId, u.taskBrief, u.systemPrompt, u.maxTurns, _))(
        ag => (s"updated ${ag.id}", MetaSlot.Agent, agentListJson(ag)))
    case Command.ArchiveAgent(id, t, a)   => reply[AgentListItem](t, a)(Cmd.SetAgentStatus(id, "archived", _))(ag => (s"archived ${ag.id}", MetaSlot.Agent, agentListJson(ag)))
    case Command.UnarchiveAgent(id, t, a) => reply[AgentListItem](t, a)(Cmd.SetAgentStatus(id, "active", _))(ag => (s"unarchived ${ag.id}", MetaSlot.Agent, agentListJson(ag)))
    case Command.DeleteAgent(id, t, a)    => status(t, a)(Cmd.DeleteAgent(id, _))
    case Command.CloneAgent(src, teamId, agentName, t, a) =>
      reply[AgentListItem](t, a)(Cmd.CloneAgent(src, teamId, agentName, _))(ag => (s"cloned ${ag.id}", MetaSlot.Agent, agentListJson(ag)))
    // Any other command is answered with an error naming its class, and no entity is asked.
    case other => Future.successful(writer.commandResult(name, s"$name is not a meta registry command", "error"))
