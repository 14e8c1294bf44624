/*
 * Defines a sealed error hierarchy in which only the compile, bug-hunter and example enums derive
 * circe JSON codecs, while server-down and bad-client errors have none.
 */
package shared

import io.circe.Encoder
import io.circe.Decoder

sealed abstract class Error

object Error:
  case object ServerDown extends Error
  /**
   * Has no derived codec, since it carries a raw Throwable.
   */
  case class BadClient(origin: String, err: Throwable) extends Error

enum CompileError extends Error derives Encoder, Decoder:
  case TookTooLong(out: String)
  case MissingCompiler
  case CrashOrAsmWarnings(err: String)
  case BadServer(err: String)
  case Unknown

enum BugHuntersError extends Error derives Encoder, Decoder:
  /**
   * Gathers every failing YAML file into one error.
   */
  case BadYamls(errs: List[BadYaml])

final case class BadYaml(filename: String, msg: String) derives Encoder, Decoder

enum WaccExamplesError extends Error derives Encoder, Decoder:
  case MissingExamples
