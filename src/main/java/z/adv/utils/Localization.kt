package z.adv.utils

import android.content.Context

private val LOCALIZABLE_CODE_PREFIX = "STR_"
private val LOCALIZABLE_CODE_END = ":"

fun localizeBackendString(context: Context, str: String): String {
  // These strings starts with the following format:
  // STR_NAME_THAT_SHOULD_BE_THE_RESOURCE_NAME_IN_VALUES_STRINGS_XML:English-default-string

  if (!str.startsWith(LOCALIZABLE_CODE_PREFIX)) {
    return str
  }
  // Parse out the localization code like "STR_BLAH_BLAH:English-label."
  val endIndex = str.indexOf(LOCALIZABLE_CODE_END)
  // A prefix without a colon is shown unchanged.
  if (endIndex == -1) {
    return str
  }
  // The code excludes the colon, e.g. "STR_HELLO:Hello" looks up resource STR_HELLO.
  val code = str.substring(0, endIndex)
  // Get the matching string id in values/strings.xml file.
  val id = context.resources.getIdentifier(code, "string", context.packageName)
  return when {
    // 0 means no such resource, so the English default after the colon is returned.
    id == 0 -> str.substring(endIndex + 1)
    else -> context.resources.getString(id)
  }
}
