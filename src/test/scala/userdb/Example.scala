/*
 * Runs one end-to-end scenario against a real MongoDB at the host and port from the mongodb.host
 * and mongodb.port system properties, through a UserDb bound to database userdb_example with role
 * prefix example_. The scenario creates indexes, a user and a group, then sets a password, roles
 * and membership, authenticates, and prints every user with sorted roles. Each call blocks for at
 * most 30 seconds, and the driver is closed in finally even when a step throws.
 */
package userdb

import reactivemongo.api.{ DefaultDB, MongoDriver }
import scala.concurrent.{ Await, Future }
import scala.concurrent.duration._
import scala.concurrent.ExecutionContext.Implicits.global
import userdb.repository.UserDb

/**
 * What a caller of the library does, against the MongoDB that the settings mongodb.host and
 * mongodb.port name (localhost:27017 when none).
 */
object Example {
  def main(args: Array[String]) {
    val driver = new MongoDriver
    val host = sys.props.getOrElse("mongodb.host", "localhost")
    val port = sys.props.getOrElse("mongodb.port", "27017")
    val connection = driver.connection(List(s"$host:$port"))
    // UserDb is instantiated as an anonymous subclass so it can supply its db member from the
    // connection opened above.
    val userDb = new UserDb(rolePrefix = "example_") {
      val db: DefaultDB = connection("userdb_example")
    }
    def await[T](f: Future[T]): T = Await.result(f, 30.seconds)
    try {
      userDb.ensureIndexes()
      val alice = await(userDb.createUser("alice"))
      val editors = await(userDb.createGroup("editors"))
      await(userDb.setPassword(alice.id, "secret"))
      // These calls return a Try inside the Future, and .get rethrows a failure so the scenario
      // stops there rather than printing stale state.
      await(userDb.setRolesForUser(alice.id, Set("admin"))).get
      await(userDb.setRolesForGroup(editors.id, Set("editor"))).get
      await(userDb.setGroups(alice.id, Set(editors))).get
      println(s"authenticated: ${await(userDb.authenticate("alice", "secret")).get.username}")
      for (user <- await(userDb.getUsers()))
        println(s"${user.username}: ${user.roles.toList.sorted.mkString(", ")}")
    } finally driver.close()
  }
}
