/*
 * Immutable records for a group, its members and the role names that the group grants.
 */
package userdb.model

case class Group(id: String, name: String, members: Set[GroupMember], roles: Set[String])
case class GroupMember(id: String, username: String)
