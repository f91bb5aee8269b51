/*
 * Turns the command line into a BridgeConfig plus a daemon flag, reporting a bad line on stderr,
 * then builds the runtime and hands control to a CommandLoop until it returns, after which the
 * process exits with status 0. The actor system is created before everything else and torn down in
 * a finally block, so it is stopped whether serving ends normally or by an exception. In daemon
 * mode a Connections registry and a SessionRouter are made and shared by the event writer and the
 * loop; in stdio mode both are absent.
 */
package ai.fenvatra.agent.bridge

import ai.fenvatra.agent.channel.RuntimeAgentChannel
import ai.fenvatra.agent.dispatch.RuntimeDispatchers
import ai.fenvatra.agent.engine.{BridgeEngineHost, EngineRegistry}
import ai.fenvatra.agent.runtime.dispatch.AgentRuntimeDispatchers
import ai.fenvatra.agent.runtime.engine.EngineAdmin
import ai.fenvatra.agent.runtime.ext.ExtAdmin
import ai.fenvatra.agent.shard.meta.ModelCatalog
import ai.fenvatra.agent.workload.WorkloadHub
import host.Connections
import org.slf4j.LoggerFactory

import scala.annotation.tailrec
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext}

/**
 * The start of `fast`: the command line becomes a [[BridgeConfig]]; the actor system, the runtime
 * database, the channel, the engines and their admins, the scheduler and the cluster view are
 * built; then the [[CommandLoop]] serves stdio (`start()`) or, with `--daemon`, the Unix socket and
 * the WS/WSS listeners (`startUnix()`). stdout carries protocol lines only.
 */
object Main:
  private val log = LoggerFactory.getLogger("ai.fenvatra.agent.bridge.Main")

  val Usage: String =
    """usage: fast [--new | --continue | --resume ID] [--model M] [--max-turns N] [--standalone]
      |            [--daemon] [--socket PATH] [--ws HOST:PORT] [--wss HOST:PORT --wss-cert F --wss-key F]""".stripMargin

  /** The configuration a command line asks for, and whether it asks for daemon mode; `Left` names what is wrong. */
  def parse(args: List[String]): Either[String, (BridgeConfig, Boolean)] =
    // Wraps a failed hostPort parse in a message naming the flag, dropping the parser's own text;
    // for example --ws localhost gives "--ws needs HOST:PORT, got 'localhost'".
    def address(flag: String, value: String): Either[String, HostPort] =
      hostPort(value).left.map(_ => s"$flag needs HOST:PORT, got '$value'")
    // Walks the arguments left to right, folding each flag into the config; a repeated flag
    // overrides the earlier one, so --model a --model b ends with model b. The first error stops
    // the walk.
    @tailrec def loop(rest: List[String], config: BridgeConfig, daemon: Boolean): Either[String, (BridgeConfig, Boolean)] =
      rest match
        case Nil => Right((config, daemon))
        case "--new" :: tail        => loop(tail, config.copy(newSession = true), daemon)
        case "--continue" :: tail   => loop(tail, config.copy(continue_ = true), daemon)
        case "--standalone" :: tail => loop(tail, config.copy(standalone = true), daemon)
        case "--daemon" :: tail     => loop(tail, config, true)
        // A value flag takes the next token only when it does not begin with "--", so --model
        // --new falls to the case below and reports "--model needs a value". A single dash passes,
        // so --max-turns -3 reaches the number check and is refused there as not positive.
        case flag :: value :: tail if !value.startsWith("--") =>
          val next: Either[String, BridgeConfig] = flag match
            case "--resume"    => Right(config.copy(resume = Some(value)))
            case "--model"     => Right(config.copy(model = value))
            case "--max-turns" => value.toIntOption.filter(_ > 0).map(n => config.copy(maxTurns = n)).toRight(s"--max-turns needs a positive number, got '$value'")
            case "--socket"    => Right(config.copy(socketPath = Some(value)))
            case "--ws"        => address(flag, value).map(hp => config.copy(ws = Some(hp)))
            case "--wss"       => address(flag, value).map(hp => config.copy(wss = Some(hp)))
            case "--wss-cert"  => Right(config.copy(wssCert = Some(value)))
            case "--wss-key"   => Right(config.copy(wssKey = Some(value)))
            case other         => Left(s"unknown flag: $other")
          next match
            case Right(c)  => loop(tail, c, daemon)
            case Left(err) => Left(err)
        // Reached when a value flag is the last token or is followed by another flag.
        case flag :: _ if Set("--resume", "--model", "--max-turns", "--socket", "--ws", "--wss", "--wss-cert", "--wss-key")(flag) =>
          Left(s"$flag needs a value")
        // Any other token, including a bare word such as a session id given without --resume, is
        // refused as an unknown flag.
        case other :: _ => Left(s"unknown flag: $other")
    loop(args, BridgeConfig(), daemon = false)

  def main(args: Array[String]): Unit =
    parse(args.toList) match
      case Left(err) =>
        System.err.println(s"fast: $err")
        System.err.println(Usage)
        // Both lines went to stderr, and status 2 tells a bad command line apart from a normal
        // end.
        sys.exit(2)
      case Right((config, daemon)) =>
        run(config, daemon)
        sys.exit(0)

  /** Builds the runtime and serves until stdin ends (stdio, protocol lines to `out`) or the daemon is shut down. */
  def run(config: BridgeConfig, daemon: Boolean, out: java.io.OutputStream = System.out): Unit =
    val system = CliCluster.startSystem("fast")
    given dispatchers: RuntimeDispatchers = AgentRuntimeDispatchers(system)
    // The bridge command dispatcher becomes the implicit ExecutionContext, which the failure
    // callback of the catalogue refresh below runs on.
    given ExecutionContext = dispatchers.bridge.commands
    try
      WorkloadHub.start(system)
      // Startup does not wait for the catalogue; a failed refresh is only logged as a warning and
      // serving goes on.
      ModelCatalog.refresh(system).failed.foreach(e => log.warn("model catalogue not loaded: {}", e.getMessage))
      val engines = new EngineRegistry
      // The admin is bound to the same registry instance that the CommandLoop receives.
      EngineAdmin.bind(engines)
      ExtAdmin.bind()
      val cluster = new CliCluster(system)
      // Keeps the cluster view current: a member coming up is recorded with status "up", a removed
      // member is dropped, and a leader change is only logged.
      cluster.subscribeToEvents(new ClusterEventListener:
        def onMemberUp(address: String, roles: Set[String]): Unit =
          cluster.updateNodeInfo(address, NodeInfo(address, roles, "up"))
        def onMemberRemoved(address: String): Unit = cluster.removeNode(address)
        def onLeaderChanged(leader: Option[String]): Unit = log.info("cluster leader: {}", leader.getOrElse("none")))
      val registry = Option.when(daemon)(new Connections)
      val router = registry.map(new SessionRouter(_))
      val loop = new CommandLoop(config, system, Some(cluster), RuntimeAgentChannel(system, dispatchers),
        new JsonEvents(out, router), registry, router, CommandLoop.contextSummaryFallback, engines, new BridgeEngineHost)
      // Both calls block while serving; when they return, the finally block shuts the actor system
      // down.
      if daemon then loop.startUnix() else loop.start()
    finally
      system.terminate()
      // Waits at most 30 seconds for the actor system to finish terminating.
      Await.ready(system.whenTerminated, 30.seconds)
