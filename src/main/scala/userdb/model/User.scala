/*
 * A user record whose effective roles combine its own roles with those of its groups.
 */
package userdb.model

case class User(id: String, username: String, groups: Set[Group], assignedRoles: Set[String]) {
  /**
   * Computed once, on first access; for example, assigned {admin} with groups granting {read} and
   * {read, write} gives {admin, read, write}.
   */
  lazy val roles: Set[String] = assignedRoles ++ groups.map(_.roles).fold(Set.empty[String])(_ ++ _)
}
