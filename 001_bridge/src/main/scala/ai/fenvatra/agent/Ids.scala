package ai.fenvatra.agent

import java.util.UUID

/** A fresh unique id (a random UUID in its canonical text form). */
def newId: String = UUID.randomUUID().toString
