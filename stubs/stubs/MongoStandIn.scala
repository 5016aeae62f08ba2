// A stand-in for a MongoDB server, not a database of this project: it hands the work on to
// mongo-java-server's in-memory backend, listening on this machine's loopback. Nothing is kept
// once it stops.
package stubs

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

object MongoStandIn {
  /**
   * Starts a server on localhost at the given port, 0 for a free one.
   */
  def start(port: Int): MongoServer = {
    val server = new MongoServer(new MemoryBackend())
    server.bind("localhost", port)
    server
  }

  /**
   * Runs until stopped, at the port that the setting mongodb.port gives (27017 when none).
   */
  def main(args: Array[String]) {
    val server = start(sys.props.getOrElse("mongodb.port", "27017").toInt)
    println(s"MongoDB stand-in listening on ${server.getLocalAddress}")
  }
}
