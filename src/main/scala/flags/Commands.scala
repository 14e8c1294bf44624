/*
 * Builds the command-line parser with decline. The compile options, an `update` subcommand and a
 * `list` subcommand are joined with `<+>` as alternatives, and `parse` runs the joined command
 * over the raw arguments to yield decline's `Help` or the chosen `Commands` value.
 */
package flags

import cats.syntax.all.*
import com.monovore.decline.*
import os.{Path, SubPath}
import shared.Flags

import scala.collection.immutable.ArraySeq

/**
 * Returns `Left` with usage text when arguments are invalid or help is asked for.
 */
def parse(args: ArraySeq[String]): Either[Help, Commands] =
  Commands.cmd.parse(args)

/** Represents a file path to a WACC file, which is either the path to a WACC Example, or a
  * [[os.Path]] to a WACC file on the system.
  */
enum InFile {

  /** Represents a [[SubPath]] to a WACC Example. */
  case Example(file: SubPath)

  /** Represents a [[Path]] to a WACC file on the system. */
  case User(file: Path)
}

enum Commands {

  /** Represents the command for compiling a WACC program.
    *
    * @param flags The flags that are specified when running the compiler.
    * @param inFile The `.wacc` source file.
    * @param outFileKind The kind of file that the compiled file will be limited to (if any).
    */
  case Compile(flags: Flags, inFile: InFile, outFileKind: FileKind)

  /** Represents the command for updating the CLI. */
  case Update

  /** Represents the command for listing the available WACC Examples. */
  case WaccExamples
}

object Commands {

  /**
   * `Opts(Update)` takes no further arguments, so the bare word `update` selects it.
   */
  private val update: Opts[Commands] =
    Opts.subcommand("update", "Update the CLI.")(Opts(Update))

  private val waccExamples: Opts[Commands] =
    Opts.subcommand("list", "Lists the available WACC Examples.")(Opts(WaccExamples))

  // `_root_` is needed because the enum case `Compile` shadows the package-level `Compile` object
  private val flags: Opts[Commands] =
    (_root_.flags.Compile.flags <+> Check.subcommand).map(Compile(_, _, _))

  /**
   * The first string is the program name printed in usage and error output.
   */
  private[flags] val cmd: Command[Commands] =
    Command("java -jar wacc-reference-cli.jar", "Compile a WACC program.")(
      flags <+> update <+> waccExamples
    )
}
