/*
 * Two mutable top-level strings for the log location, both starting empty.
 */
package z.adv

var AdvLogDirPath = ""
var AdvLogFileBaseName = ""
