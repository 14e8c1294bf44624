/*
 * Builds the decline command-line parsers for the compiler. Common holds the options shared by
 * both modes: the verbose flag and the input-file argument. Compile combines optimisation flags,
 * target architecture, output mode, assembly dump, verbosity and input file into one triple. Check
 * builds a "check" subcommand that yields the same (Flags, InFile, FileKind) shape, so callers can
 * handle either mode the same way.
 */
package flags

import com.monovore.decline.Argument
import com.monovore.decline.Opts
import cats.data.Validated
import cats.syntax.all.*
import pathutils.{*, given}
import shared.Arch
import shared.Flags

object Common:
  val verbose: Opts[Boolean] =
    Opts
      .flag(
        long = "verbose",
        help = "Makes the compiler print out more information during execution",
        short = "v"
      )
      .orFalse

  /**
   * Only a ".wacc" extension or no extension is accepted, so "prog.txt" fails with a message
   * naming ".txt".
   */
  private val inFilename = Opts.argument[os.FilePath]("input file").mapValidated { p =>
    p.ext match
      case "wacc" | "" => Validated.valid(p)
      case ext => Validated.invalidNel(s"input file with extension .$ext is not allowed")
  }

  private val example =
    Opts
      .flag(
        long = "example",
        help = "Compile one of the WACC examples",
        short = "e"
      )
      .orFalse

  /**
   * With --example, the path must be a relative sub-path under "valid" or "invalid", so
   * "valid/basic/skip" becomes Example(valid/basic/skip.wacc). Without --example, the path is
   * resolved against the working directory and its extension is forced to "wacc".
   */
  val waccFile: Opts[InFile] =
    (example, inFilename).tupled
      .mapValidated((inExample, path) =>
        if inExample then
          path match
            case p: os.SubPath =>
              Validated.condNel(
                p.startsWith(os.sub / "valid") || p.startsWith(os.sub / "invalid"),
                InFile.Example(p.withExt("wacc")),
                "WACC examples should be specified as sub-paths of either \"invalid\" or \"valid\""
              )
            case _ =>
              Validated.invalidNel(
                "WACC examples must be sub-paths containing no \"..\"s"
              )
        else Validated.valid(InFile.User(path.resolveFrom(os.pwd).withExt("wacc")))
      )

object Compile:

  /**
   * Every x86 spelling maps to None so that arch can pair it with --intel and build Amd64 itself.
   */
  private lazy given Argument[Option[Arch]] = Argument.fromMap(
    "arch",
    Map(
      "arm32" -> Some(Arch.Arm32),
      "aarch32" -> Some(Arch.Arm32),
      "x86-64" -> None,
      "x86_64" -> None,
      "x86" -> None,
      "amd64" -> None,
      "arm64" -> Some(Arch.Arm64),
      "aarch64" -> Some(Arch.Arm64)
    )
  )

  private val printAssembly: Opts[Boolean] =
    Opts.flag("print-assembly", "Dump the assembly to stdout.").orFalse

  // NOTE: this is the assembly flavour; not to be confused with instruction set
  private val x86Syntax: Opts[Boolean] = Opts
    .flag(
      "intel",
      "Use Intel syntax, not AT&T (not available when --arch is set to ARM)"
    )
    .orFalse

  private val arch: Opts[Arch] =
    (
      Opts
        .option[Option[Arch]]("target", "The assembly language to target.")
        .orElse(Opts.unit.map(_ => sysArch)),
      x86Syntax
    ).tupled
      .mapValidated {
        // None means an x86 target, named or the host's, so the Intel-syntax choice goes into Amd64.
        case (None, intel) => Validated.valid(Arch.Amd64(intel))
        case (Some(arch), false) => Validated.valid(arch)
        case (Some(_), true) =>
          Validated.invalidNel("--intel cannot be used with ARM architectures")
      }

  /**
   * Reads the host architecture from the JVM "os.arch" property when no --target is given, with
   * x86 as None like the --target spellings, and throws for any value other than those listed.
   */
  private def sysArch: Option[Arch] =
    System.getProperty("os.arch") match
      case "aarch64"               => Some(Arch.Arm64)
      case "arm"                   => Some(Arch.Arm32)
      case "amd64" | "x86_64"      => None
      case arch => sys.error(s"unsupported system architecture ($arch)")

  private[flags] val flags: Opts[(Flags, InFile, FileKind)] =
    (
      OptFlags.flags,
      arch,
      OutMode.option,
      printAssembly,
      Common.verbose,
      Common.waccFile
    ).mapN {
      // OutMode.option yields a pair, split here into the output mode and the file kind.
      case (optFlags, arch, (outMode, fileKind), printAssembly, verbose, inFile) =>
        (
          Flags.Compile(
            optFlags,
            arch,
            outMode,
            printAssembly,
            verbose
          ),
          inFile,
          fileKind
        )
    }

object Check:
  private lazy given Argument[Flags.Check.Phase] = Argument.fromMap(
    "parse|typecheck",
    Map("parse" -> Flags.Check.Phase.Parse, "typecheck" -> Flags.Check.Phase.Typecheck)
  )

  private val phase = Opts
    .option[Flags.Check.Phase]("phase", "Control which phase to check until.")
    .withDefault(Flags.Check.Phase.Typecheck)

  /**
   * The check subcommand always reports FileKind.Temp and runs until typecheck unless --phase says
   * otherwise.
   */
  private[flags] val subcommand: Opts[(Flags, InFile, FileKind)] =
    Opts.subcommand("check", "Only check if the program is valid.") {
      (phase, Common.verbose, Common.waccFile).mapN { (phase, verbose, inFile) =>
        (Flags.Check(phase, verbose), inFile, FileKind.Temp)
      }
    }
