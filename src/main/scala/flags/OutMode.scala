/*
 * Three file choices: Temp, Derived, or GivenFile carrying an os.Path.
 */
package flags

import cats.syntax.all.*
import com.monovore.decline.Opts
import pathutils.given

enum FileKind:
  case Temp
  case Derived
  case GivenFile(path: os.Path)

object OutMode:
  private val emulate =
    Opts.flag("emulate", "Run the program in the emulator and print its output.").orFalse

  private val stdin =
    Opts.option[String]("stdin", "The standard input of the emulated program.").withDefault("")

  private val output =
    Opts.option[os.FilePath]("output", "Write the assembly to this file.", short = "o")
      .map(_.resolveFrom(os.pwd))
      .orNone

  /**
   * Without --emulate the assembly is kept, in the given file or one named after the input; with
   * it, the assembly is kept only when -o names a file.
   */
  val option: Opts[(shared.OutMode, FileKind)] =
    (emulate, stdin, output).mapN {
      case (false, _, None) => (shared.OutMode.Asm, FileKind.Derived)
      case (false, _, Some(file)) => (shared.OutMode.Asm, FileKind.GivenFile(file))
      case (true, in, None) => (shared.OutMode.Emulate(preserveAsm = false, in), FileKind.Temp)
      case (true, in, Some(file)) => (shared.OutMode.Emulate(preserveAsm = true, in), FileKind.GivenFile(file))
    }
