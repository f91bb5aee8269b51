package ai.fenvatra.agent.bridge

import io.circe.{DecodingFailure, HCursor}
import ai.fenvatra.agent.channel.AgentAttachProtocol.Command

object StdioProtocol:

  // Keeps only non-empty strings.
  private def decodeCommandAnonfun2Anonfun2Anonfun80(value: String): Boolean = value.nonEmpty

  /**
   * Only the length is checked, so a whitespace-only string such as " " passes.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun81(value: String): Boolean = value.nonEmpty

  // Turns a decoding failure into its message.
  private def decodeCommandAnonfun2Anonfun2Anonfun82(failure: DecodingFailure): String = failure.message

  // Optional CreateProject fields, read after the project type.
  private def decodeCommandAnonfun2Anonfun2Anonfun83(cursor: HCursor, projectType: String): (String, Option[String], Option[String], Option[String], Option[String]) =
    (
      projectType,
      cursor.get[String]("rootPath").toOption.filter(_.nonEmpty),
      cursor.get[String]("displayName").toOption.filter(_.nonEmpty),
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun84(fields: (String, Option[String], Option[String], Option[String], Option[String])): Command.CreateProject =
    // The tuple order must match the helper that builds it: type, rootPath, displayName, tenantId,
    // appId.
    val (projectType, rootPath, displayName, tenantId, appId) = fields
    // The arguments are positional and four of them are Option[String]. This call must follow
    // CreateProject's field order exactly, or values land in the wrong fields with no type error.
    Command.CreateProject(projectType, rootPath, displayName, tenantId, appId)

  /**
   * Only the message is kept, not the cursor history, so the error text does not say which field
   * failed.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun85(failure: DecodingFailure): String = failure.message

  // Optional EnsureProject fields; the project type falls back to "coding".
  private def decodeCommandAnonfun2Anonfun2Anonfun86(cursor: HCursor, path: String): (String, Option[String], String, Option[String], Option[String]) =
    (
      path,
      cursor.get[String]("displayName").toOption.filter(_.nonEmpty),
      cursor.get[String]("projectType").toOption.filter(_.nonEmpty).getOrElse("coding"),
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun87(fields: (String, Option[String], String, Option[String], Option[String])): Command.EnsureProject =
    // projectType is a plain String here because the helper above already replaced a missing,
    // empty or non-string value with "coding".
    val (path, displayName, projectType, tenantId, appId) = fields
    Command.EnsureProject(path, displayName, projectType, tenantId, appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun88(failure: DecodingFailure): String = failure.message

  // Hello for an already decoded protocol version.
  private def decodeCommandAnonfun2Anonfun2Anonfun89(cursor: HCursor, protocolVersion: Int): Either[String, Command.Hello] =
    // clientId is checked before clientKind, so the reported error always concerns the first
    // missing one. protocolVersion arrives already decoded and is not revalidated.
    for
      clientId <- cursor.get[String]("clientId").left.map(_.message)
      clientKind <- cursor.get[String]("clientKind").left.map(_.message)
      clientVersion = cursor.get[String]("clientVersion").toOption.filter(_.nonEmpty)
      cwd = cursor.get[String]("cwd").toOption.filter(_.nonEmpty)
      // An empty authToken becomes None, so it is indistinguishable from an absent token.
      authToken = cursor.get[String]("authToken").toOption.filter(_.nonEmpty)
    yield Command.Hello(
      protocolVersion = protocolVersion,
      clientId = clientId,
      clientKind = clientKind,
      clientVersion = clientVersion,
      cwd = cwd,
      authToken = authToken
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun90(failure: DecodingFailure): String = failure.message

  // Optional Goodbye fields, read after the client id.
  private def decodeCommandAnonfun2Anonfun2Anonfun91(cursor: HCursor, clientId: String): (String, Option[String]) =
    (
      clientId,
      cursor.get[String]("reason").toOption.filter(_.nonEmpty)
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun92(fields: (String, Option[String])): Command.Goodbye =
    val (clientId, reason) = fields
    Command.Goodbye(clientId = clientId, reason = reason)

  private def decodeCommandAnonfun2Anonfun2Anonfun93(failure: DecodingFailure): String = failure.message

  // Heartbeat time, defaulting to now when absent or invalid.
  private def decodeCommandAnonfun2Anonfun2Anonfun94(cursor: HCursor, clientId: String): (String, Long) =
    (
      clientId,
      cursor.get[Long]("atMillis").getOrElse(System.currentTimeMillis())
    )

  /**
   * atMillis is either the client's value or the clock read while decoding. A non-numeric
   * "atMillis" also falls back silently, so this time can be later than when the client sent the
   * heartbeat.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun95(fields: (String, Long)): Command.ClientHeartbeat =
    val (clientId, atMillis) = fields
    Command.ClientHeartbeat(clientId = clientId, atMillis = atMillis)

  private def decodeCommandAnonfun2Anonfun2Anonfun97(failure: DecodingFailure): String = failure.message

  // Optional CreateSession fields, read after the project id.
  private def decodeCommandAnonfun2Anonfun2Anonfun98(
      cursor: HCursor,
      projectId: String
  ): (String, Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String]) =
    (
      projectId,
      cursor.get[String]("title").toOption.filter(_.nonEmpty),
      cursor.get[String]("startupMode").toOption.filter(_.nonEmpty),
      cursor.get[String]("workspaceId").toOption.filter(_.nonEmpty),
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty),
      cursor.get[String]("taskId").toOption.filter(_.nonEmpty),
      cursor.get[String]("engineKind").toOption.filter(_.nonEmpty)
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun99(
      fields: (String, Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String])
  ): Command.CreateSession =
    // The destructuring order must match the eight-field tuple built by the helper above. All
    // seven optional slots are Option[String], so a shift would still compile.
    val (projectId, title, startupMode, workspaceId, tenantId, appId, taskId, engineKind) = fields
    Command.CreateSession(
      projectId = projectId,
      title = title,
      startupMode = startupMode,
      workspaceId = workspaceId,
      tenantId = tenantId,
      appId = appId,
      taskId = taskId,
      engineKind = engineKind
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun100(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun101(cursor: HCursor, projectId: String): Either[String, Command.UpdateProjectStatus] =
    for
      // Required status takes any string, including empty. Only the optional fields drop empty
      // values.
      status <- cursor.get[String]("status").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield Command.UpdateProjectStatus(projectId, status, tenantId, appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun102(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun103(cursor: HCursor, projectId: String): Either[String, Command.SetProjectDisplayName] =
    for
      displayName <- cursor.get[String]("displayName").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield Command.SetProjectDisplayName(projectId, displayName, tenantId, appId)

  /**
   * These are the same length-only check, so whitespace-only values count as present.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun104(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun105(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun106(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun107(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun108(failure: DecodingFailure): String = failure.message

  // Optional GetSettings fields, read after the scope.
  private def decodeCommandAnonfun2Anonfun2Anonfun109(cursor: HCursor, scope: String): (String, Option[String], Option[String], Option[String]) =
    (
      scope,
      cursor.get[String]("scopeId").toOption.filter(_.nonEmpty),
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    )

  /**
   * scope is the only required field. An empty scopeId becomes None rather than an empty id.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun110(fields: (String, Option[String], Option[String], Option[String])): Command.GetSettings =
    val (scope, scopeId, tenantId, appId) = fields
    Command.GetSettings(scope = scope, scopeId = scopeId, tenantId = tenantId, appId = appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun111(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun112(cursor: HCursor, scope: String): Either[String, Command.PatchSettings] =
    // Required fields use <- and fail in this order. If both are missing, the error names
    // namespace, not patchJson.
    for
      namespace <- cursor.get[String]("namespace").left.map(_.message)
      patchJson <- cursor.get[String]("patchJson").left.map(_.message)
      scopeId = cursor.get[String]("scopeId").toOption.filter(_.nonEmpty)
      // schemaVersion must be a JSON integer. A string such as "3" or a fraction such as 2.5
      // decodes to None rather than failing the command.
      schemaVersion = cursor.get[Int]("schemaVersion").toOption
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield Command.PatchSettings(scope, namespace, patchJson, scopeId, schemaVersion, tenantId, appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun113(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun114(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun115(failure: DecodingFailure): String = failure.message

  // Optional UpsertProvider fields, read after the provider name.
  private def decodeCommandAnonfun2Anonfun2Anonfun116(
      cursor: HCursor,
      name: String
  ): (String, Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String]) =
    (
      name,
      cursor.get[String]("id").toOption.filter(_.nonEmpty),
      cursor.get[String]("presetKey").toOption.filter(_.nonEmpty),
      cursor.get[String]("baseUrl").toOption.filter(_.nonEmpty),
      cursor.get[String]("kind").toOption.filter(_.nonEmpty),
      cursor.get[String]("metaJson").toOption.filter(_.nonEmpty),
      cursor.get[String]("credential").toOption.filter(_.nonEmpty),
      cursor.get[String]("seedModelsJson").toOption.filter(_.nonEmpty),
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun117(
      fields: (String, Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String], Option[String])
  ): Command.UpsertProvider =
    val (name, id, presetKey, baseUrl, kind, metaJson, credential, seedModelsJson, tenantId, appId) = fields
    // Positional call with nine Option[String] arguments. Any change in UpsertProvider's field
    // order, or in the tuple built above, misassigns values such as credential and baseUrl without
    // a compile error.
    Command.UpsertProvider(
      name,
      id,
      presetKey,
      baseUrl,
      kind,
      metaJson,
      credential,
      seedModelsJson,
      tenantId,
      appId
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun118(failure: DecodingFailure): String = failure.message

  // Optional DeleteProvider fields, read after the provider id.
  private def decodeCommandAnonfun2Anonfun2Anonfun119(cursor: HCursor, id: String): (String, Option[String], Option[String]) =
    (
      id,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    )

  /**
   * Named arguments guard against the id, tenantId and appId order differing from the tuple's.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun120(fields: (String, Option[String], Option[String])): Command.DeleteProvider =
    val (id, tenantId, appId) = fields
    Command.DeleteProvider(id = id, tenantId = tenantId, appId = appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun121(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun122(cursor: HCursor, id: String): Either[String, Command.SetProviderEnabled] =
    for
      // enabled must be a JSON boolean. The string "true" fails with a decoding error instead of
      // being coerced.
      enabled <- cursor.get[Boolean]("enabled").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield Command.SetProviderEnabled(id, enabled, tenantId, appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun123(failure: DecodingFailure): String = failure.message

  // Optional TestProvider fields, read after the provider id.
  private def decodeCommandAnonfun2Anonfun2Anonfun124(cursor: HCursor, id: String): (String, Option[String], Option[String]) =
    (
      id,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    )

  /**
   * This has the same tuple shape as DeleteProvider. Only the constructor chosen distinguishes the
   * two commands.
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun125(fields: (String, Option[String], Option[String])): Command.TestProvider =
    val (id, tenantId, appId) = fields
    Command.TestProvider(id = id, tenantId = tenantId, appId = appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun126(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun127(cursor: HCursor, id: String): Either[String, Command.PatchProviderModels] =
    // patchJson is kept as raw text and is not parsed here, so malformed JSON inside it still
    // decodes successfully.
    for
      patchJson <- cursor.get[String]("patchJson").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield Command.PatchProviderModels(id, patchJson, tenantId, appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun128(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun129(cursor: HCursor, id: String): Either[String, Command.SearchProviderModels] =
    for
      query <- cursor.get[String]("query").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield Command.SearchProviderModels(id, query, tenantId, appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun130(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun131(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun132(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun133(cursor: HCursor, name: String): Either[String, Command.CreateSkill] =
    // scope is required, but template is optional, and an empty template is treated as absent.
    for
      scope <- cursor.get[String]("scope").left.map(_.message)
      template = cursor.get[String]("template").toOption.filter(_.nonEmpty)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield Command.CreateSkill(name, scope, template, tenantId, appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun134(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun135(cursor: HCursor, name: String): Either[String, Command.DeleteSkill] =
    for
      scope <- cursor.get[String]("scope").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield Command.DeleteSkill(name, scope, tenantId, appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun136(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun137(cursor: HCursor, name: String): Either[String, Command.SetSkillEnabled] =
    // scope is required before enabled is checked. A command missing both reports scope.
    for
      scope <- cursor.get[String]("scope").left.map(_.message)
      enabled <- cursor.get[Boolean]("enabled").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield Command.SetSkillEnabled(name, scope, enabled, tenantId, appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun138(failure: DecodingFailure): String = failure.message

  // Optional SearchSkillMarket fields, read after the query.
  private def decodeCommandAnonfun2Anonfun2Anonfun139(cursor: HCursor, query: String): (String, Option[String], Option[String]) =
    (
      query,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun140(fields: (String, Option[String], Option[String])): Command.SearchSkillMarket =
    val (query, tenantId, appId) = fields
    Command.SearchSkillMarket(query = query, tenantId = tenantId, appId = appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun141(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun142(cursor: HCursor, source: String): Either[String, Command.InstallSkillFromMarket] =
    for
      scope <- cursor.get[String]("scope").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield Command.InstallSkillFromMarket(source, scope, tenantId, appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun143(failure: DecodingFailure): String = failure.message

  private def decodeCommandAnonfun2Anonfun2Anonfun144(cursor: HCursor, name: String): Either[String, Command.UninstallSkillFromMarket] =
    for
      scope <- cursor.get[String]("scope").left.map(_.message)
      tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
      appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    yield Command.UninstallSkillFromMarket(name, scope, tenantId, appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun145(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun146(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun147(failure: DecodingFailure): String = failure.message

  // Optional ExtensionStatus fields, read after the extension id.
  private def decodeCommandAnonfun2Anonfun2Anonfun148(cursor: HCursor, id: String): (String, Option[String], Option[String]) =
    (
      id,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    )

  /**
   * An empty tenantId or appId has already become None, so downstream code never sees "".
   */
  private def decodeCommandAnonfun2Anonfun2Anonfun149(fields: (String, Option[String], Option[String])): Command.ExtensionStatus =
    val (id, tenantId, appId) = fields
    Command.ExtensionStatus(id = id, tenantId = tenantId, appId = appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun150(failure: DecodingFailure): String = failure.message

  // Optional InstallExtension fields, read after the directory.
  private def decodeCommandAnonfun2Anonfun2Anonfun151(cursor: HCursor, dir: String): (String, Option[String], Option[String]) =
    (
      dir,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun152(fields: (String, Option[String], Option[String])): Command.InstallExtension =
    val (dir, tenantId, appId) = fields
    Command.InstallExtension(dir = dir, tenantId = tenantId, appId = appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun153(failure: DecodingFailure): String = failure.message

  // Optional UninstallExtension fields, read after the extension id.
  private def decodeCommandAnonfun2Anonfun2Anonfun154(cursor: HCursor, id: String): (String, Option[String], Option[String]) =
    (
      id,
      cursor.get[String]("tenantId").toOption.filter(_.nonEmpty),
      cursor.get[String]("appId").toOption.filter(_.nonEmpty)
    )

  private def decodeCommandAnonfun2Anonfun2Anonfun155(fields: (String, Option[String], Option[String])): Command.UninstallExtension =
    val (id, tenantId, appId) = fields
    Command.UninstallExtension(id = id, tenantId = tenantId, appId = appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun156(value: String): Boolean = value.nonEmpty

  private def decodeCommandAnonfun2Anonfun2Anonfun157(value: String): Boolean = value.nonEmpty

  // Engine command constructors taking the already decoded id and scope fields.
  private def decodeCommandAnonfun2Anonfun2Anonfun158(id: String, tenantId: Option[String], appId: Option[String]): Command.EnableEngine =
    // Each engine helper takes the same three fields and differs only in the case class it builds.
    // Picking the wrong helper yields a different command with no type error.
    Command.EnableEngine(id = id, tenantId = tenantId, appId = appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun159(id: String, tenantId: Option[String], appId: Option[String]): Command.DisableEngine =
    Command.DisableEngine(id = id, tenantId = tenantId, appId = appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun160(id: String, tenantId: Option[String], appId: Option[String]): Command.StartEngine =
    Command.StartEngine(id = id, tenantId = tenantId, appId = appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun161(id: String, tenantId: Option[String], appId: Option[String]): Command.StopEngine =
    Command.StopEngine(id = id, tenantId = tenantId, appId = appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun162(id: String, tenantId: Option[String], appId: Option[String]): Command.SetDefaultEngine =
    Command.SetDefaultEngine(id = id, tenantId = tenantId, appId = appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun163(id: String, tenantId: Option[String], appId: Option[String]): Command.InstallEngine =
    Command.InstallEngine(id = id, tenantId = tenantId, appId = appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun164(id: String, tenantId: Option[String], appId: Option[String]): Command.UninstallEngine =
    Command.UninstallEngine(id = id, tenantId = tenantId, appId = appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun165(id: String, tenantId: Option[String], appId: Option[String]): Command.CancelEngineInstall =
    Command.CancelEngineInstall(id = id, tenantId = tenantId, appId = appId)

  private def decodeCommandAnonfun2Anonfun2Anonfun166(failure: DecodingFailure): String = failure.message

  // Decodes the rule text and its optional fields, then builds the AddRule for the scope.
  private def decodeCommandAnonfun2Anonfun2Anonfun167(cursor: HCursor, scope: String): Either[String, Command.AddRule] =
    // A missing or non-string "text" short-circuits to Left with circe's message, so the optional
    // fields below are never read. An empty "text" is accepted, since only optional fields get the
    // nonEmpty filter.
    cursor.get[String]("text").left.map(_.message)
      .map { text =>
        // Optional fields that are present but not strings become None here rather than an error,
        // for example "projectId": 7.
        val projectId = cursor.get[String]("projectId").toOption.filter(_.nonEmpty)
        val tenantId = cursor.get[String]("tenantId").toOption.filter(_.nonEmpty)
        val appId = cursor.get[String]("appId").toOption.filter(_.nonEmpty)
        (text, projectId, tenantId, appId)
      }
      .map(fields => decodeCommandAnonfun2Anonfun2Anonfun167Anonfun3(scope, fields))

end StdioProtocol
