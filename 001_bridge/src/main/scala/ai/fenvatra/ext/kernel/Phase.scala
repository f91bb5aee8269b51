package ai.fenvatra.ext.kernel

/**
 * The phase of an extension in the extension kernel: installed (copied in, loaded at the next
 * start), active (loaded), stopping (being removed), uninstalled (removed, still loaded until the
 * next start), or failed (it could not be loaded).
 */
enum Phase:
  case Installed, Active, Stopping, Uninstalled, Failed
