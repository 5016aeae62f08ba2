/*
 * Hashes passwords and checks plaintext against a stored hash, with a BCrypt implementation;
 * hashpw produces the string that checkpw later receives.
 */
package userdb

import org.mindrot.jbcrypt.BCrypt

/**
  * Hashing passwords
  */
trait PasswordHasher {
  def hashpw(username: String, password: String): String
  def checkpw(username: String, plaintext: String, hashed: String): Boolean
}

/**
  * Implementation using BCrypt
  */
object BCryptPasswordHasher extends PasswordHasher {
  override def checkpw(username: String, plaintext: String, hashed: String): Boolean = {
    BCrypt.checkpw(plaintext, hashed)
  }

  override def hashpw(username: String, password: String): String = {
    // A new random salt is generated on each call and stored inside the hash, so checkpw needs no
    // separate salt; username is ignored.
    BCrypt.hashpw(password, BCrypt.gensalt())
  }
}
