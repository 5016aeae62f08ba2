package userdb.repository

import com.typesafe.scalalogging.slf4j.LazyLogging
import play.api.libs.iteratee.Iteratee
import reactivemongo.api._
import reactivemongo.api.collections.`default`.BSONCollection
import reactivemongo.api.indexes.{ Index, IndexType, NSIndex }
import reactivemongo.bson._
import reactivemongo.core.commands.LastError
import scala.concurrent._
import scala.concurrent.duration._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.{ Try, Success, Failure }
import userdb.model.{ Group, GroupMember, User }
import userdb.BCryptPasswordHasher
import userdb.PasswordHasher

/**
 * A MongoDB-based user database
 *
 * Passwords are hashed with the given hasher, BCrypt by default.
 *
 * @param passwordHasher Hashes and checks the passwords.
 * @param rolePrefix When storing roles to database, they will be prefixed with this string.
 */
abstract class UserDb(
  passwordHasher: PasswordHasher = BCryptPasswordHasher,
  rolePrefix: String = ""
) extends LazyLogging {

  protected def db: DefaultDB
  protected def userCollection: BSONCollection = db.collection[BSONCollection]("users")
  protected def groupCollection: BSONCollection = db.collection[BSONCollection]("groups")
  protected def removedUserCollection: BSONCollection = db.collection[BSONCollection]("removed_users")
  protected def removedGroupCollection: BSONCollection = db.collection[BSONCollection]("removed_groups")

  /**
   * Ensures needed indexes, waiting at most one minute for them.
   */
  def ensureIndexes() {
    logger.info("Ensuring indexes on User Database. This could take a long time")
    val im = db.indexesManager
    // Await.result rethrows a failed index build, and throws if the one minute runs out.
    Await.result(Future.sequence(Seq(
      im.ensure(NSIndex(s"${db.name}.users", Index(
        key = Seq("username" -> IndexType.Ascending),
        unique = true
      ))),
      im.ensure(NSIndex(s"${db.name}.groups", Index(
        key = Seq("name" -> IndexType.Ascending),
        unique = true
      ))),
      im.ensure(NSIndex(s"${db.name}.groups", Index(
        key = Seq("_id" -> IndexType.Ascending, "members.id" -> IndexType.Ascending),
        unique = true,
        sparse = true
      )))
    )), 1.minute)
  }

  /**
   * Maps any failure of a write, including a duplicate key on the unique indexes, to
   * UserDbException. The cause is kept.
   */
  class FutureRecover(f: Future[LastError]) {
    def recoverError: Future[LastError] = f.recoverWith {
      // Prefers the server's errMsg and falls back to the driver message.
      case le: LastError => Future.failed(UserDbException(le.errMsg.getOrElse(le.message), le))
      case e: Throwable => Future.failed(UserDbException(e.getMessage, e))
    }
  }

  implicit def futureRecover(f: Future[LastError]): FutureRecover = new FutureRecover(f)

  import BSONValue._

  /**
   * A member without an id makes the whole group unreadable. A missing username becomes "".
   */
  implicit val groupMemberReader = new BSONDocumentReader[GroupMember] {
    def read(bson: BSONDocument): GroupMember = GroupMember(
      bson.getAs[String]("id").getOrElse(throw UserDbException("A GroupMember without an id, can't recover")),
      bson.getAs[String]("username").getOrElse("")
    )
  }

  implicit val groupMemberWriter = new BSONDocumentWriter[GroupMember] {
    def write(t: GroupMember) = BSONDocument(
      "id" -> t.id,
      "username" -> t.username
    )
  }

  implicit val groupReader = new BSONDocumentReader[Group] {
    def read(bson: BSONDocument): Group = Group(
      bson.getAs[BSONObjectID]("_id").map(_.stringify).getOrElse(throw UserDbException("An group without _id, can't recover")),
      bson.getAs[String]("name").getOrElse(""),
      bson.getAs[Set[GroupMember]]("members").getOrElse(Set.empty[GroupMember]),
      bson.getAs[Set[String]]("roles").getOrElse(Set()).filter(_.startsWith(rolePrefix)).map(_.replaceFirst(rolePrefix, ""))
    )
  }

  implicit val userReader = new BSONDocumentReader[User] {
    def read(bson: BSONDocument): User = User(
      bson.getAs[BSONObjectID]("_id").map(_.stringify).getOrElse(throw UserDbException("An user without _id, can't recover")),
      bson.getAs[String]("username").getOrElse(""),
      bson.getAs[Set[Group]]("groups").getOrElse(Set.empty[Group]),
      bson.getAs[Set[String]]("roles").getOrElse(Set()).filter(_.startsWith(rolePrefix)).map(_.replaceFirst(rolePrefix, ""))
    )
  }

  /**
   * Populate user groups into the BSON from the groups collection
   *
   * @param userDoc The bson-document holding the user data.
   */
  private def populateGroupsForUser(userDoc: BSONDocument): Future[User] = {
    // Membership is matched on the stringified _id, so members.id must hold the same hex string
    // form.
    userDoc.getAs[BSONObjectID]("_id").map(_.stringify).map { oid =>
      (groupCollection.find(BSONDocument("members.id" -> oid)).cursor[BSONDocument].collect[Set]()).map { set =>
        (userDoc ++ BSONDocument("groups" -> set)).as[User]
      }
    }.getOrElse {
      Future.failed(UserDbException("User without _id, can't recover"))
    }
  }

  /**
   * Each user is prepended and the list is reversed at the end, which keeps the cursor's order.
   * Groups are fetched one user at a time.
   */
  private val userIteratee = Iteratee.foldM[BSONDocument, List[User]](Nil) { (list, bson) =>
    populateGroupsForUser(bson).map(_ :: list)
  }.map(_.reverse)

  /**
   * Returns user with password as BSON
   */
  private def getUserWithPassword(username: String): Future[Option[BSONDocument]] =
    userCollection.find(BSONDocument("username" -> username)).one[BSONDocument].map {
      case Some(u) =>
        if (u.get("password").isEmpty) {
          // User does not have password
          None
        } else if (u.getAs[Boolean]("plain").getOrElse(false)) {
          // Lazy migration of plaintext passwords
          val pwd = passwordHasher.hashpw(username, u.getAs[String]("password").get)
          userCollection.uncheckedUpdate(BSONDocument("username" -> username),
            BSONDocument(
              "$set" -> BSONDocument("password" -> pwd),
              "$unset" -> BSONDocument("plain" -> "")), upsert = false, multi = false)
          // The hashed password is put first so that it wins over the stored plaintext field when
          // the document is read by key. The update is not awaited, so the caller gets the hash
          // even if the write has not finished.
          Some(BSONDocument("password" -> pwd) ++ u)
        } else
          Some(u)
      case None => None
    }

  def createUser(username: String): Future[User] = {
    // Explicit insert instead of upsert, so an existing user is never updated
    val oid = BSONObjectID.generate
    val insert = userCollection.insert(BSONDocument(
      "_id" -> oid,
      "username" -> username,
      "roles" -> BSONArray.empty
    ))
    (for {
      le <- insert.recoverError
      // A false filter fails the future with NoSuchElementException, which is turned into
      // UserDbException below.
      user <- getUser(oid.stringify) if user.isDefined
    } yield user.get).recover { case e: NoSuchElementException => throw UserDbException("Created user not found from db") }
  }

  /**
   * Authenticates a user
   *
   * @return Failure if authentication fails, and Success(User) if authentication succeeds.
   */
  def authenticate(username: String, password: String): Future[Try[User]] =
    getUserWithPassword(username).flatMap { (bson: Option[BSONDocument]) =>
      // The same username that was given to hashpw must be passed to checkpw. A document without a
      // password never gets here (getUserWithPassword returns None).
      if (bson.isDefined && passwordHasher.checkpw(bson.get.getAs[String]("username").get, password, bson.get.getAs[String]("password").get)) {
        populateGroupsForUser(bson.get).map { user => Success(user) }
      } else {
        Future.successful(Failure(UserDbException("Unknown user or invalid password")))
      }
    }

  /**
   * Retrieves an user by it's ID
   */
  def getUser(userId: String): Future[Option[User]] =
    (for {
      u <- userCollection.find(BSONDocument("_id" -> BSONObjectID(userId))).one[BSONDocument]
      user <- populateGroupsForUser(u.get) if u.isDefined
    } yield Option(user)).recover { case e: NoSuchElementException => None } // A missing user fails on u.get

  /**
   * Retrieve all users
   *
   * @param roleFilter A list of roles to filter by. If none given, returns all users.
   */
  def getUsers(roleFilter: Set[String] = Set.empty): Future[List[User]] =
    userCollection.find(BSONDocument()).sort(BSONDocument("username" -> 1))
      .cursor[BSONDocument]
      .enumerate() |>>>
      userIteratee map { list =>
        // Keeps users holding at least one of the given roles. The roles are already
        // prefix-stripped, so the filter takes unprefixed names.
        if (roleFilter.isEmpty) list else list.filterNot(_.roles.intersect(roleFilter).isEmpty)
      }

  /**
   * Retrieve an user by username
   */
  def findUser(username: String): Future[Option[User]] =
    (for {
      u <- userCollection.find(BSONDocument("username" -> username)).one[BSONDocument]
      user <- populateGroupsForUser(u.get) if u.isDefined
    } yield Option(user)).recover { case e: NoSuchElementException => None } // A missing user fails on u.get

  /**
   * Set roles for an user.
   *
   * @param roles Roles to set.
   */
  def setRolesForUser(userId: String, roles: Set[String]): Future[Try[Unit]] = {
    for {
      // Roles without rolePrefix are kept, the prefixed ones are replaced
      dbRoles <- userCollection.find(BSONDocument("_id" -> BSONObjectID(userId)), BSONDocument("roles" -> 1, "_id" -> 0)).one[BSONDocument].map {
        // Example with rolePrefix "app_": stored {"app_old", "x"} and roles {"admin"} give {"x",
        // "app_admin"}. A missing document yields an empty set, and the update then reports 0
        // updated.
        case Some(d) => d.getAs[Set[String]]("roles").getOrElse(Set.empty[String]).filterNot(_.startsWith(rolePrefix)) ++ roles.map(rolePrefix + _)
        case None => Set.empty[String]
      }
      // updated is 0 when no document matched the id, which is reported as a missing user.
      update <- userCollection.update(BSONDocument("_id" -> BSONObjectID(userId)), BSONDocument("$set" -> BSONDocument("roles" -> dbRoles)), upsert = false, multi = false).recoverError.map { le =>
        le.updated match {
          case 0 => Failure(UserDbException.noSuchUser(userId))
          case _ => Success()
        }
      }
    } yield update
  }

  /**
   * Set user's groups.
   *
   * Replaces user's groups.
   *
   * @param groups The groups the user should belong to
   */
  def setGroups(userId: String, groups: Set[Group]): Future[Try[Unit]] = (for {
    // A missing user fails the filter with NoSuchElementException and is reported as
    // Failure(noSuchUser).
    user <- getUser(userId) if user.isDefined
    changes <- Future {
      // Example: the user is in {A, B} and groups is {B, C}. The user is added to C and removed
      // from A, and B is untouched.
      val userGroupIds = user.get.groups.map(g => BSONObjectID(g.id))
      val groupIds = groups.map(g => BSONObjectID(g.id))
      // Add to these groups
      (groupIds.filterNot(userGroupIds.contains(_)),
        // Remove from these groups
        userGroupIds.filterNot(groupIds.contains(_)))
    }
    // $addToSet keeps a member from being listed twice. An empty $in list matches no group, so the
    // update is then a no-op.
    added <- groupCollection.update(
      BSONDocument("_id" -> BSONDocument("$in" -> changes._1)),
      BSONDocument("$addToSet" -> BSONDocument("members" ->
        BSONDocument("id" -> user.get.id, "username" -> user.get.username))),
      upsert = false, multi = true).recoverError
    removed <- groupCollection.update(
      BSONDocument("_id" -> BSONDocument("$in" -> changes._2)),
      BSONDocument("$pull" -> BSONDocument("members" -> BSONDocument("id" -> user.get.id))),
      upsert = false, multi = true).recoverError
  } yield Success()).recover { case e: NoSuchElementException => Failure(UserDbException.noSuchUser(userId)) }

  /**
   * Set user's password
   *
   * @param password The new password in plain text form.
   */
  def setPassword(userId: String, password: String): Future[Unit] = {
    val selector = BSONDocument("_id" -> BSONObjectID(userId))
    (for {
      u <- userCollection.find(selector, BSONDocument("_id" -> 0, "username" -> 1)).one[BSONDocument]
      // u.get runs before the guard, so a missing user throws NoSuchElementException here, and it
      // is rethrown as noSuchUser.
      le <- userCollection.update(
        selector,
        BSONDocument("$set" -> BSONDocument("password" -> passwordHasher.hashpw(u.get.getAs[String]("username").get, password))),
        upsert = false, multi = false
      ).recoverError if u.isDefined
    } yield ()).recover { case e: NoSuchElementException => throw UserDbException.noSuchUser(userId) }
  }

  /**
   * Remove an user
   */
  def removeUser(userId: String): Future[Try[Unit]] = (for {
    u <- userCollection.find(BSONDocument("_id" -> BSONObjectID(userId))).one[BSONDocument] if u.isDefined
    // The document is archived before it is deleted. If the archive insert fails, the user is not
    // removed.
    ins <- removedUserCollection.insert(u.get).recoverError
    remove <- userCollection.remove(u.get).recoverError
  } yield Success()).recover { case e: NoSuchElementException => Failure(UserDbException.noSuchUser(userId)) }

  /**
   * Create a new group
   *
   * @param groupName Name of the new group
   * @return Newly created group
   */
  def createGroup(groupName: String): Future[Group] = {
    // Explicit insert instead of upsert, so an existing group is never updated
    val oid = BSONObjectID.generate
    val insert = groupCollection.insert(BSONDocument(
      "_id" -> oid,
      "name" -> groupName,
      "members" -> BSONArray.empty,
      "roles" -> BSONArray.empty
    ))

    (for {
      le <- insert.recoverError
      // The group is read back by its generated id, so the caller gets the stored form.
      group <- getGroup(oid.stringify) if group.isDefined
    } yield group.get).recover { case e: NoSuchElementException => throw UserDbException("Created group not found from db") }
  }

  /**
   * Retrieve a group by ID
   */
  def getGroup(groupId: String): Future[Option[Group]] =
    (groupCollection.find(BSONDocument("_id" -> BSONObjectID(groupId)))).one[Group]

  def findGroup(groupName: String): Future[Option[Group]] =
    groupCollection.find(BSONDocument("name" -> groupName)).one[Group]

  def getGroups: Future[List[Group]] =
    groupCollection.find(BSONDocument()).sort(BSONDocument("name" -> 1)).cursor[Group].collect[List]()

  /**
   * Set group members; only members that exist as users are kept
   */
  def setGroupMembers(groupId: String, groupMembers: Set[GroupMember]): Future[Try[Unit]] = {
    val selector = BSONDocument("_id" -> BSONObjectID(groupId))
    (for {
      g <- groupCollection.find(selector).one[Group] if g.isDefined
      // Only ids that exist as users survive, and usernames come from the user documents, not from
      // groupMembers.
      newMembers <- userCollection.find(
        BSONDocument("_id" -> BSONDocument("$in" -> groupMembers.map(m => BSONObjectID(m.id))))
      ).cursor[User].collect[Set]().map(_.map(user => GroupMember(user.id, user.username)))
      written <- groupCollection.update(selector,
        BSONDocument(
          "$set" -> BSONDocument("members" -> newMembers)
        ), upsert = false, multi = false).recoverError
    } yield Success()).recover { case e: NoSuchElementException => Failure(UserDbException.noSuchGroup(groupId)) }
  }

  def setRolesForGroup(groupId: String, roles: Set[String]) = {
    for {
      // Roles without rolePrefix are kept, the prefixed ones are replaced
      dbRoles <- groupCollection.find(BSONDocument("_id" -> BSONObjectID(groupId)), BSONDocument("roles" -> 1, "_id" -> 0)).one[BSONDocument].map {
        case Some(d) => d.getAs[Set[String]]("roles").getOrElse(Set.empty[String]).filterNot(_.startsWith(rolePrefix)) ++ roles.map(rolePrefix + _)
        case None => Set.empty[String]
      }
      update <- groupCollection.update(
        BSONDocument("_id" -> BSONObjectID(groupId)),
        BSONDocument("$set" -> BSONDocument("roles" -> dbRoles)),
        upsert = false, multi = false).recoverError.map { le =>
          // updated is 0 when no document matched the id, which is reported as a missing group.
          le.updated match {
            case 0 => Failure(UserDbException.noSuchGroup(groupId))
            case _ => Success()
          }
        }
    } yield update
  }

  /**
   * Remove a group
   */
  def removeGroup(groupId: String): Future[Try[Unit]] = (for {
    g <- groupCollection.find(BSONDocument("_id" -> BSONObjectID(groupId))).one[BSONDocument] if g.isDefined
    // The document is archived before it is deleted. If the archive insert fails, the group is not
    // removed.
    ins <- removedGroupCollection.insert(g.get).recoverError
    remove <- groupCollection.remove(g.get).recoverError
  } yield Success()).recover { case e: NoSuchElementException => Failure(UserDbException.noSuchGroup(groupId)) }

}

class UserDbException(msg: String, exp: Throwable) extends Throwable(msg, exp)

object UserDbException extends Serializable {
  def noSuchUser(identity: String): UserDbException = apply(s"No user with identity '$identity' found")
  def noSuchGroup(identity: String): UserDbException = apply(s"No group with identity '$identity' found")
  def apply(msg: String, exp: Throwable): UserDbException = new UserDbException(msg, exp)
  /**
   * The cause is null.
   */
  def apply(msg: String): UserDbException = apply(msg, null)
  /**
   * The message is null.
   */
  def apply(exp: Throwable): UserDbException = apply(null, exp)
}
