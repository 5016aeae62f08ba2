/*
 * JUnit tests drive UserDb against an in-memory MongoDB that the companion object starts once for
 * the whole class and shares through one driver connection. JUnit builds a new UserDbTest for each
 * test method, so the constructor bumps a counter and each test gets its own database, test1,
 * test2 and so on, with no data leaking between tests. The helpers block on futures, and they read
 * or rewrite raw documents by _id, bypassing UserDb to set up stored states and to check what
 * actually lands in the collections. @AfterClass releases the driver and the server after the last
 * test.
 */
package userdb.repository

import org.junit.AfterClass
import org.junit.Assert._
import org.junit.Test
import org.mindrot.jbcrypt.BCrypt
import reactivemongo.api.MongoDriver
import reactivemongo.api.collections.`default`.BSONCollection
import reactivemongo.bson._
import scala.concurrent.{ Await, Future }
import scala.concurrent.duration._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.{ Success, Try }
import stubs.MongoStandIn
import userdb.model.{ Group, GroupMember, User }

object UserDbTest {
  /**
   * Port 0 lets the server bind any free port, and the next line reads back the port it actually
   * got.
   */
  private val server = MongoStandIn.start(0)
  private val driver = new MongoDriver
  private val connection = driver.connection(List(s"localhost:${server.getLocalAddress.getPort}"))
  /**
   * Counts the test instances created so far, and the class constructor uses it to name each fresh
   * database.
   */
  private var databases = 0

  @AfterClass def stop() {
    driver.close()
    server.shutdownNow()
  }
}

class UserDbTest {
  import UserDbTest._

  // A fresh database for each test
  databases += 1
  /**
   * For the third test instance the counter is 3, so the test works in database test3.
   */
  val database = connection(s"test$databases")
  /**
   * With prefix app_, roles are stored as app_admin while the API reports admin, as
   * setRolesForUserReplacesOnlyPrefixedRoles checks.
   */
  val userDb = new UserDb(rolePrefix = "app_") { val db = database }

  def await[T](f: Future[T]): T = Await.result(f, 10.seconds)
  /**
   * A freshly generated ObjectId string matches no stored document, so lookups with it miss.
   */
  def unknownId = BSONObjectID.generate.stringify
  /**
   * failed.get throws if the result was a Success, which turns an unexpected success into a test
   * error.
   */
  def failureMessage(result: Try[_]): String = result.failed.get.getMessage
  /**
   * BSONObjectID(id) needs a 24-hex-digit id string, which ids returned by UserDb and unknownId
   * both provide.
   */
  def stored(collection: String, id: String): Option[BSONDocument] =
    await(database[BSONCollection](collection).find(BSONDocument("_id" -> BSONObjectID(id))).one[BSONDocument])
  def updateStored(collection: String, id: String, modifier: BSONDocument) =
    await(database[BSONCollection](collection).update(BSONDocument("_id" -> BSONObjectID(id)), modifier))

  /**
   * The indexes are created before any insert so the repeated name inserts below are rejected with
   * UserDbException.
   */
  @Test def ensureIndexesMakesUsernamesAndGroupNamesUnique() {
    userDb.ensureIndexes()
    await(userDb.createUser("alice"))
    await(userDb.createGroup("staff"))
    assertTrue(Try(await(userDb.createUser("alice"))).failed.get.isInstanceOf[UserDbException])
    assertTrue(Try(await(userDb.createGroup("staff"))).failed.get.isInstanceOf[UserDbException])
  }

  @Test def createUserReturnsTheStoredUser() {
    val alice = await(userDb.createUser("alice"))
    assertEquals(User(alice.id, "alice", Set.empty, Set.empty), alice)
    assertEquals(Some("alice"), stored("users", alice.id).flatMap(_.getAs[String]("username")))
  }

  @Test def authenticateChecksThePassword() {
    val alice = await(userDb.createUser("alice"))
    await(userDb.createUser("bob"))
    await(userDb.setPassword(alice.id, "secret"))
    assertEquals(Success(alice), await(userDb.authenticate("alice", "secret")))
    // Covers a wrong password, an unknown user, and a user with no password tried with an empty
    // one.
    for ((username, password) <- Seq("alice" -> "wrong", "nobody" -> "secret", "bob" -> ""))
      assertTrue(await(userDb.authenticate(username, password)).isFailure)
  }

  @Test def authenticateHashesAStoredPlaintextPassword() {
    val alice = await(userDb.createUser("alice"))
    // Writes a plaintext password and plain: true straight into the stored document.
    updateStored("users", alice.id, BSONDocument("$set" -> BSONDocument("password" -> "secret", "plain" -> true)))
    assertEquals(Success(alice), await(userDb.authenticate("alice", "secret")))
    // The update is not awaited by authenticate
    val doc = Iterator.continually { Thread.sleep(100); stored("users", alice.id).get }
      .take(50).find(_.get("plain").isEmpty).get
    // The poll above rereads the document every 100 ms up to 50 times, about 5 seconds, until
    // plain is gone; find(...).get throws if it never clears.
    assertTrue(BCrypt.checkpw("secret", doc.getAs[String]("password").get))
  }

  @Test def getUserAndFindUserGiveTheUserWithItsGroups() {
    val alice = await(userDb.createUser("alice"))
    val staff = await(userDb.createGroup("staff"))
    await(userDb.setGroups(alice.id, Set(staff)))
    // The group passed to setGroups had no members, yet the stored group is expected to list alice
    // with her username.
    val expected = Some(User(alice.id, "alice", Set(staff.copy(members = Set(GroupMember(alice.id, "alice")))), Set.empty))
    assertEquals(expected, await(userDb.getUser(alice.id)))
    assertEquals(expected, await(userDb.findUser("alice")))
    assertEquals(None, await(userDb.getUser(unknownId)))
    assertEquals(None, await(userDb.findUser("nobody")))
  }

  @Test def getUsersIsOrderedByUsernameAndFiltersByRole() {
    // Users are created out of alphabetical order so the ordering assertion means something; bob
    // gets no roles.
    val Seq(carol, alice, _, erin) = Seq("carol", "alice", "bob", "erin").map(name => await(userDb.createUser(name)))
    val staff = await(userDb.createGroup("staff"))
    await(userDb.setRolesForUser(erin.id, Set("admin")))
    await(userDb.setRolesForGroup(staff.id, Set("editor")))
    await(userDb.setGroups(carol.id, Set(staff)))
    await(userDb.setGroups(alice.id, Set(staff)))
    assertEquals(List("alice", "bob", "carol", "erin"), await(userDb.getUsers()).map(_.username))
    // Erin matches through her own admin role, and alice and carol through staff's editor role;
    // bob has neither.
    assertEquals(List("alice", "carol", "erin"), await(userDb.getUsers(Set("admin", "editor"))).map(_.username))
  }

  @Test def setRolesForUserReplacesOnlyPrefixedRoles() {
    val alice = await(userDb.createUser("alice"))
    // Stores one role carrying the app_ prefix and one without it.
    updateStored("users", alice.id, BSONDocument("$set" -> BSONDocument("roles" -> BSONArray("app_old", "x"))))
    assertEquals(Success(()), await(userDb.setRolesForUser(alice.id, Set("admin"))))
    // app_old is replaced by app_admin while the unprefixed x survives, and getUser then reports
    // only admin.
    assertEquals(Some(Set("x", "app_admin")), stored("users", alice.id).flatMap(_.getAs[Set[String]]("roles")))
    assertEquals(Set("admin"), await(userDb.getUser(alice.id)).get.roles)
    // Removes the roles field entirely, so setRolesForUser must also work when the array is
    // missing.
    updateStored("users", alice.id, BSONDocument("$unset" -> BSONDocument("roles" -> "")))
    await(userDb.setRolesForUser(alice.id, Set("editor")))
    assertEquals(Set("editor"), await(userDb.getUser(alice.id)).get.roles)
    val id = unknownId
    assertEquals(UserDbException.noSuchUser(id).getMessage, failureMessage(await(userDb.setRolesForUser(id, Set("admin")))))
  }

  @Test def setGroupsAddsAndRemovesMembership() {
    val alice = await(userDb.createUser("alice"))
    val Seq(a, b, c) = Seq("a", "b", "c").map(name => await(userDb.createGroup(name)))
    // The empty usernames here are expected to come back filled with alice's stored username.
    await(userDb.setGroupMembers(a.id, Set(GroupMember(alice.id, ""))))
    await(userDb.setGroupMembers(b.id, Set(GroupMember(alice.id, ""))))
    assertEquals(Success(()), await(userDb.setGroups(alice.id, Set(b, c))))
    // getGroups lists a, b and c in name order: alice leaves a, stays in b and joins c.
    assertEquals(List(Set(), Set(GroupMember(alice.id, "alice")), Set(GroupMember(alice.id, "alice"))),
      await(userDb.getGroups).map(_.members))
    val id = unknownId
    assertEquals(UserDbException.noSuchUser(id).getMessage, failureMessage(await(userDb.setGroups(id, Set(a)))))
  }

  @Test def setPasswordReplacesThePassword() {
    val alice = await(userDb.createUser("alice"))
    await(userDb.setPassword(alice.id, "old"))
    await(userDb.setPassword(alice.id, "new"))
    assertTrue(await(userDb.authenticate("alice", "new")).isSuccess)
    assertTrue(await(userDb.authenticate("alice", "old")).isFailure)
    assertTrue(Try(await(userDb.setPassword(unknownId, "new"))).failed.get.isInstanceOf[UserDbException])
  }

  /**
   * Removal is expected to move each document to removed_users or removed_groups under the same
   * _id.
   */
  @Test def removeUserAndRemoveGroupArchiveTheDocument() {
    val alice = await(userDb.createUser("alice"))
    val staff = await(userDb.createGroup("staff"))
    assertEquals(Success(()), await(userDb.removeUser(alice.id)))
    assertEquals(Success(()), await(userDb.removeGroup(staff.id)))
    assertEquals(None, await(userDb.getUser(alice.id)))
    assertEquals(None, await(userDb.getGroup(staff.id)))
    assertEquals(Some("alice"), stored("removed_users", alice.id).flatMap(_.getAs[String]("username")))
    assertEquals(Some("staff"), stored("removed_groups", staff.id).flatMap(_.getAs[String]("name")))
    val id = unknownId
    assertEquals(UserDbException.noSuchUser(id).getMessage, failureMessage(await(userDb.removeUser(id))))
    assertEquals(UserDbException.noSuchGroup(id).getMessage, failureMessage(await(userDb.removeGroup(id))))
  }

  @Test def createdGroupsAreFoundByIdNameAndInNameOrder() {
    val staff = await(userDb.createGroup("staff"))
    val admins = await(userDb.createGroup("admins"))
    assertEquals(Group(staff.id, "staff", Set.empty, Set.empty), staff)
    assertEquals(Some(staff), await(userDb.getGroup(staff.id)))
    assertEquals(Some(admins), await(userDb.findGroup("admins")))
    // Admins comes first although it was created second, because groups are listed by name.
    assertEquals(List(admins, staff), await(userDb.getGroups))
    assertEquals(None, await(userDb.getGroup(unknownId)))
    assertEquals(None, await(userDb.findGroup("nobody")))
  }

  @Test def setGroupMembersKeepsOnlyExistingUsers() {
    val alice = await(userDb.createUser("alice"))
    val staff = await(userDb.createGroup("staff"))
    // One member has the right id but a wrong name, and the other has an id that matches no user.
    val members = Set(GroupMember(alice.id, "someone else"), GroupMember(unknownId, "ghost"))
    assertEquals(Success(()), await(userDb.setGroupMembers(staff.id, members)))
    assertEquals(Set(GroupMember(alice.id, "alice")), await(userDb.getGroup(staff.id)).get.members)
    val id = unknownId
    assertEquals(UserDbException.noSuchGroup(id).getMessage, failureMessage(await(userDb.setGroupMembers(id, members))))
  }

  @Test def setRolesForGroupAddsToMembersRoles() {
    val alice = await(userDb.createUser("alice"))
    val staff = await(userDb.createGroup("staff"))
    await(userDb.setRolesForUser(alice.id, Set("admin")))
    await(userDb.setGroups(alice.id, Set(staff)))
    // Removes the group's roles field to check that setRolesForGroup copes with a missing array.
    updateStored("groups", staff.id, BSONDocument("$unset" -> BSONDocument("roles" -> "")))
    assertEquals(Success(()), await(userDb.setRolesForGroup(staff.id, Set("editor"))))
    // Alice keeps her own admin role and gains editor through staff.
    assertEquals(Set("admin", "editor"), await(userDb.getUser(alice.id)).get.roles)
    val id = unknownId
    assertEquals(UserDbException.noSuchGroup(id).getMessage, failureMessage(await(userDb.setRolesForGroup(id, Set("editor")))))
  }
}
