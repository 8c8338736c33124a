/*
 * Hashes bytes or strings with MD5 or SHA-1 and returns the digest as lowercase hex.
 */
package z.adv.utils

import java.security.MessageDigest

fun md5(input: ByteArray) = hashString("MD5", input)

fun md5(input: String) = md5(input.toByteArray())

fun sha1(input: ByteArray) = hashString("SHA-1", input)

fun sha1(input: String) = sha1(input.toByteArray())

private fun hashString(type: String, input: ByteArray): String {
  return MessageDigest
      .getInstance(/* algorithm = */ type)
      .digest(/* input = */ input)
      .toHex()
}

fun ByteArray.toHex(): String {
  // Each byte becomes exactly two hex digits, so a 16-byte MD5 digest gives 32 characters.
  return joinToString("") { "%02x".format(it) }
}
