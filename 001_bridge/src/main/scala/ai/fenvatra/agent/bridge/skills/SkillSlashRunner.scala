package ai.fenvatra.agent.bridge.skills

import scala.concurrent.{ExecutionContext, Future}
import java.util.UUID

import org.slf4j.LoggerFactory

import ai.fenvatra.agent.catalog.SkillL1
import ai.fenvatra.agent.channel.AgentAttachProtocol.Command
import ai.fenvatra.agent.channel.AgentChannel

/**
 * Thin convenience wrapper that performs the `/skill <task>` slash flow end to end: it builds
 * the [[Command.SubmitUserMessage]] via [[SkillSlashRun.slashPayload]] and routes it through
 * the [[AgentChannel]], mapping the route status to an [[Outcome]] (`accepted` -> Started,
 * `queued` -> Queued); any other status fails the future.
 *
 * It does NOT parse the slash token itself -- the caller is
 * expected to have already extracted the skill name.
 */
object SkillSlashRunner:

  private lazy val log = LoggerFactory.getLogger(getClass)

  /**
   * Both cases echo the clientMessageId, including a generated default, so callers can match the
   * outcome to their submission.
   */
  enum Outcome:
    case Started(runId: String, clientMessageId: String)
    case Queued(followUpId: String, clientMessageId: String)

  /**
   * Submit the slash task, with the skill payload attached as the message instruction.
   * Returns a future resolving to the [[Outcome]].
   */
  def run(
      channel: AgentChannel,
      sessionId: String,
      skillName: String,
      l1: SkillL1,
      taskText: String,
      clientMessageId: String = UUID.randomUUID().toString,
      useModel: Option[String] = None,
      generateTitle: Boolean = false,
  )(using ec: ExecutionContext): Future[Outcome] =
    val payload = SkillSlashRun.slashPayload(skillName, l1, taskText)
    val submit = Command.SubmitUserMessage(
      sessionId = sessionId,
      clientMessageId = clientMessageId,
      // `text` is what the user typed (here: just the task text); the skill body travels
      // separately as the instruction.
      text = taskText,
      useModel = useModel,
      generateTitle = generateTitle,
      instruction = Some(payload),
    )
    channel.route(sessionId, submit).map { result =>
      result.status match
        // The same `targetId` field is a run id when accepted and a follow-up id when queued.
        case "accepted" => Outcome.Started(runId = result.targetId, clientMessageId = clientMessageId)
        case "queued"   => Outcome.Queued(followUpId = result.targetId, clientMessageId = clientMessageId)
        case _          =>
          log.warn(s"SkillSlash rejected skill=$skillName: ${result.detail}")
          // Throwing inside `map` fails the returned future with this exception, carrying the
          // route's detail as its message, so a rejection never comes back as an Outcome.
          throw new IllegalStateException(result.detail)
    }
