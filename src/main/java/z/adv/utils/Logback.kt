package z.adv.utils

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.android.LogcatAppender
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy
import ch.qos.logback.core.util.FileSize
import ch.qos.logback.core.util.StatusPrinter
import java.io.File
import org.slf4j.Logger
import org.slf4j.LoggerFactory

fun configureLogback(logDir: String, logFileBaseName: String, debug: Boolean) {
  // assume SLF4J is bound to logback in the current environment
  val loggerContext = LoggerFactory.getILoggerFactory() as LoggerContext

  // Drops appenders from any earlier configuration, so calling this again does not duplicate
  // output.
  loggerContext.reset()

  val rootLogger = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME) as ch.qos.logback.classic.Logger
  // Release builds drop TRACE only.
  rootLogger.setLevel(if (debug) Level.TRACE else Level.DEBUG)

  // Setting maxHistory is handy when dealing with time based appenders only, so not this one.
  val rfAppender = RollingFileAppender<ILoggingEvent>()
  rfAppender.isAppend = true
  rfAppender.context = loggerContext
  // The file is not opened until the first event is written.
  rfAppender.setLazy(true)
  rfAppender.file = logDir + File.separator + logFileBaseName

  val policy = SizeBasedTriggeringPolicy<ILoggingEvent>() // max size of one file, note: small for fast "cleanup"
  policy.maxFileSize = FileSize.valueOf("512KB")
  policy.context = loggerContext
  policy.start()

  val fwRollPolicy = FixedWindowRollingPolicy()
  fwRollPolicy.context = loggerContext
  // The parent is set before start(), which reads the appender's settings.
  fwRollPolicy.setParent(rfAppender)
  // On rollover the active file becomes index 1 and older ones shift up; index 4 is deleted. At
  // most 5 files of about 512KB, about 2.5MB in total.
  fwRollPolicy.fileNamePattern = logDir + File.separator + logFileBaseName + "%i"
  fwRollPolicy.minIndex = 1
  fwRollPolicy.maxIndex = 4 // keep up to 4 rolled files
  fwRollPolicy.start()

  rfAppender.triggeringPolicy = policy
  rfAppender.rollingPolicy = fwRollPolicy

  val encoder = PatternLayoutEncoder()
  // The closing parenthesis is escaped because logback treats it as a group end; %.1level keeps
  // one letter, e.g. "(D)".
  encoder.pattern = "(%.1level\\) %d{MMdd HHmmss.SSS} %thread [%logger] $ %msg%n"
  encoder.context = loggerContext
  encoder.start()

  rfAppender.encoder = encoder
  // Policies and encoder are attached first; start() reports an error without an encoder.
  rfAppender.start()
  rootLogger.addAppender(rfAppender)

  val logcatAppender = LogcatAppender()
  logcatAppender.setContext(loggerContext)
  logcatAppender.setName("logcat")
  val logcatEncoder = PatternLayoutEncoder()
  logcatEncoder.setContext(loggerContext)
  // Only the message, since logcat shows its own time and level.
  logcatEncoder.setPattern("%msg")
  logcatEncoder.start()
  logcatAppender.setEncoder(logcatEncoder)
  logcatAppender.start()
  rootLogger.addAppender(logcatAppender)

  // print any status messages (warnings, etc) encountered in logback config
  StatusPrinter.print(loggerContext)
}
