package ai.fenvatra.agent.bridge

/** Execution lane a tool belongs to. */
enum Lane:
  /**
   * Declaration order fixes each case's ordinal; reordering cases changes ordinals.
   */
  case ParallelIo

  case HostSerial

  case HostParallel

  case Session
