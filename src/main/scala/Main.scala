/*
 * The start: parses the arguments, runs the chosen command against the server and exits with the
 * command's exit code.
 */
import flags.{Commands, FileKind, InFile}
import pathutils.withExt
import shared.*

import scala.collection.immutable.ArraySeq
import scala.util.Try

@main def main(args: String*): Unit =
  val jar = os.Path(java.nio.file.Path.of(classOf[main].getProtectionDomain.getCodeSource.getLocation.toURI))
  sys.exit(run(args, sys.env.getOrElse("WACC_SERVER", "http://localhost:8080"), jar))

/**
 * Runs one command line against the server at `server`; `update` replaces `jar`. Answers the
 * exit code: usage asked for is 0, a bad argument or any `shared.Error` is 1.
 */
def run(args: Seq[String], server: String, jar: os.Path): Int =
  flags.parse(ArraySeq.from(args)) match
    case Left(help) if help.errors.isEmpty => println(help); 0
    case Left(help) => Console.err.println(help); 1
    case Right(command) =>
      val client = Client(server)
      val result = command match
        case Commands.Compile(flags, inFile, fileKind) => compile(client, flags, inFile, fileKind)
        case Commands.WaccExamples => client.examples().map { tree => tree.renderTree(); 0 }
        case Commands.Update => client.cli().flatMap(update(jar, _))
      result.left.map { error => Console.err.println(message(error)); 1 }.merge

private def compile(client: Client, flags: Flags, inFile: InFile, fileKind: FileKind): Either[Error, Int] =
  val (name, file) = inFile match
    case InFile.User(path) =>
      (path.last, local(s"reading $path")(os.read(path)).map(body => RequestFile.UserProvided(Some(path.last), body)))
    case InFile.Example(sub) => (sub.last, Right(RequestFile.WaccExample(sub.toString)))
  file.flatMap(requestFile => client.compile(Request(flags, requestFile))).flatMap { response =>
    print(response.out)
    val written = response.asm.fold(Right(())) { asm =>
      if flags match { case f: Flags.Compile => f.printAssembly; case _ => false } then print(asm)
      fileKind match
        case FileKind.Temp => Right(())
        case FileKind.Derived => write((os.pwd / name).withExt("s"), asm)
        case FileKind.GivenFile(path) => write(path, asm)
    }
    written.map(_ => response.ec)
  }

private def write(path: os.Path, asm: String) = local(s"writing $path")(os.write.over(path, asm))

/**
 * Downloads to a file beside `jar` and moves it over, so that a JVM running the old jar keeps its file.
 */
private def update(jar: os.Path, bytes: Array[Byte]): Either[Error, Int] =
  local(s"updating $jar") {
    os.move(os.temp(bytes, dir = jar / os.up, prefix = jar.last, deleteOnExit = false), jar, replaceExisting = true)
    println(s"Updated $jar")
    0
  }

/** Runs a step on this machine, answering its failure as `Error.BadClient`. */
private def local[A](origin: String)(step: => A): Either[Error, A] =
  Try(step).toEither.left.map(Error.BadClient(origin, _))

/** One plain line for each kind of error. */
private def message(error: Error): String = error match
  case Error.ServerDown => "The server cannot be reached."
  case Error.BadClient(origin, err) => s"Failed $origin: $err"
  case CompileError.TookTooLong(out) => s"The compiler took too long: $out"
  case CompileError.MissingCompiler => "The server has no compiler."
  case CompileError.CrashOrAsmWarnings(err) => s"The compiler crashed: $err"
  case CompileError.BadServer(err) => s"The server failed: $err"
  case CompileError.Unknown => "The compiler failed for an unknown reason."
  case BugHuntersError.BadYamls(errs) => errs.map(e => s"${e.filename}: ${e.msg}").mkString("Bad bug hunter files: ", ", ", "")
  case WaccExamplesError.MissingExamples => "The server has no WACC examples."
